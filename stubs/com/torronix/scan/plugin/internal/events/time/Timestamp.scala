// Stand-in for the outside event time types: a timestamp in epoch milliseconds, and the clock that
// gives it.
package com.torronix.scan.plugin.internal.events.time

final class Timestamp(val millis: Long) {
  override def toString: String = millis.toString
}

class BuildClock {
  def now(): Timestamp = new Timestamp(System.currentTimeMillis())
}
