// Stand-in for the outside resource sample series: sample times in milliseconds since the start of
// sampling, with one normalized value per time.
package com.torronix.enterprise.resources.sampling

import java.lang.{Long => JLong}
import java.util.{List => JList}

object Samples {
  final class NormalizedSamples(val timestamps: JList[JLong], val values: JList[Integer])
}
