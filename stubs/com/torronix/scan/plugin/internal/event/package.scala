// Stand-in: the event sink under its second package name.
package com.torronix.scan.plugin.internal

package object event {
  type EventSink = events.EventSink
}
