// Stand-in for the outside resource-usage setting: `a.a` is the interval between two samples.
package com.torronix.idea.events

import java.time.Duration

object a {
  val a: Duration = Duration.ofSeconds(1)
}
