// Stand-in for the outside event stream: what one step of a build recorded, and its failures.
package com.torronix.scan.plugin.internal.events

import java.util

final class EventStream(val events: util.List[String], val failures: util.List[Throwable])
