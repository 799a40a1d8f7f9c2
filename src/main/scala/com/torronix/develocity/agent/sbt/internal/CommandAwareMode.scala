package com.torronix.develocity.agent.sbt.internal

/** Scans follow sbt's commands where sbt reports them, which only ExecuteProgress2 does. */
object CommandAwareMode {
  def isEnabled: Boolean = SbtProgressSupport.isExecuteProgressAvailable
}
