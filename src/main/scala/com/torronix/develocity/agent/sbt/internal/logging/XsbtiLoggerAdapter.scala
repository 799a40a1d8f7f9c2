/*
 * Routes LogSink calls to an xsbti Logger, passing each message as a lazily evaluated supplier.
 * Notice has no level of its own and is logged as info.
 */
package com.torronix.develocity.agent.sbt.internal.logging

import com.torronix.develocity.agent.sbt.internal.logging.StackTraceFormatter.formatStackTrace
import com.torronix.scan.plugin.internal.logging.LogSink
import xsbti.Logger

/** Adapts [[xsbti.Logger]] to our internal log sink interface. */
final class XsbtiLoggerAdapter(logger: Logger) extends LogSink {
  override def info(message: String): Unit = {
    logger.info(() => message)
  }
  override def notice(message: String): Unit = {
    logger.info(() => message)
  }
  override def warn(message: String): Unit = {
    logger.warn(() => message)
  }
  override def error(message: String): Unit = {
    logger.error(() => message)
  }
  /**
   * The stack trace is appended after ": " in a single error call, so the message and its trace
   * stay in one log entry.
   */
  override def error(message: String, t: Throwable): Unit = {
    logger.error(() => message + ": " + formatStackTrace(t))
  }
  override def debug(message: String): Unit = {
    logger.debug(() => message)
  }
}
