package sbt.internal.util

import sbt.util.{Level, LoggerContext}

object BuildScanLogger {

  private val loggerName = "buildScan"

  /* Returns the name of the build scan logger. */
  private def getLoggerName = loggerName

  /**
   * Replaces the appenders of the build scan logger with the given appender at info level.
   *
   * @param appender the appender to be attached
   */
  def attachAppender(appender: Appender) = {
    val logger = LoggerContext.globalContext.logger(getLoggerName, None, None)
    // Clearing before adding leaves the given appender as the only one, so repeated calls never
    // stack duplicate outputs.
    LoggerContext.globalContext.clearAppenders(getLoggerName)
    LoggerContext.globalContext.addAppender(getLoggerName, (appender, Level.Info))
    logger
  }

}
