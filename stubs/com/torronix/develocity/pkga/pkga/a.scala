// Stand-in for the outside version thresholds.
package com.torronix.develocity.pkga.pkga

import com.torronix.enterprise.version.buildagent.ToolVersion

object a {
  /** sbt 1.4.0, the first sbt 1.x with the thin client and reworked terminal: from it on the console prompter is used. */
  val c: ToolVersion = ToolVersion.parse("1.4.0")
}
