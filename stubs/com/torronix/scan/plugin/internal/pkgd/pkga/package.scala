// Stand-in: the clock and the timestamp under the writer's package.
package com.torronix.scan.plugin.internal.pkgd

package object pkga {
  type b = com.torronix.scan.plugin.internal.events.time.BuildClock
  type c = com.torronix.scan.plugin.internal.events.time.Timestamp
}
