// Stand-in: the timestamp under its third package name.
package com.torronix.scan.plugin.internal.common

package object time {
  type Timestamp = com.torronix.scan.plugin.internal.events.time.Timestamp
}
