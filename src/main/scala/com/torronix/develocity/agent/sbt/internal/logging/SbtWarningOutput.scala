package com.torronix.develocity.agent.sbt.internal.logging

import com.torronix.scan.plugin.internal.pkgg
import sbt.util.Logger

/** Shows build scan warnings as sbt warnings. */
class SbtWarningOutput(logger: Logger) extends pkgg.a {
  override def b(message: String): Unit = logger.warn(message)
}
