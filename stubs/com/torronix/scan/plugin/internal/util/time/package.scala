// Stand-in: the build clock under its second package name.
package com.torronix.scan.plugin.internal.util

package object time {
  type BuildClock = com.torronix.scan.plugin.internal.events.time.BuildClock
}
