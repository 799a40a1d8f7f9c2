package sbt.gradle.develocity

import sbt.util.LoggerContext

/** sbt's global logger context, which only sbt's own packages may reach. */
object LoggerContextAccess {
  def loggerContext: LoggerContext = LoggerContext.globalContext
}
