// Stand-in for the outside duration text: a duration in its largest whole unit, e.g. "7 days".
package com.torronix.scan.plugin.internal.text

import java.time.Duration

object Durations {
  private val units = Seq("day" -> 86400000L, "hour" -> 3600000L, "minute" -> 60000L, "second" -> 1000L, "millisecond" -> 1L)

  def pluralizeWithCount(duration: Duration): String = {
    val millis = duration.toMillis
    val (unit, size) = units.find { case (_, s) => millis != 0 && millis % s == 0 }.getOrElse(units.last)
    val count = millis / size
    s"$count $unit${if (count == 1) "" else "s"}"
  }
}
