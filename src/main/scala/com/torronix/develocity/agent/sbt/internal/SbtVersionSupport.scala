package com.torronix.develocity.agent.sbt.internal

import com.torronix.enterprise.version.buildagent.ToolVersion

/** The oldest sbt with everything the plugin probes for (sbt.ExecuteProgress2); resource usage needs it. */
object SbtVersionSupport {
  val minimumVersion: ToolVersion = ToolVersion.parse("1.10.0")
}
