// Stand-in: the timestamp under its second package name.
package com.torronix.scan.plugin.internal.event

package object time {
  type Timestamp = com.torronix.scan.plugin.internal.events.time.Timestamp
}
