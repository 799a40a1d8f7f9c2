// Stand-in for the outside clock source: the clock that dates daily-user reports.
package com.torronix.enterprise.pkga.pkgh

import java.time.Clock

object b {
  def c(): Clock = Clock.systemDefaultZone()
}
