/*
 * Forwards a LoggingController's output, classified messages, warnings and debug lines to an sbt
 * Logger. The Throwable variants log the message and the formatted stack trace as two separate
 * calls.
 */
package com.torronix.develocity.agent.sbt.internal.logging

import com.torronix.develocity.agent.sbt.internal.logging.MessageFormats.{failure, success}
import com.torronix.develocity.agent.sbt.internal.logging.StackTraceFormatter.formatStackTrace
import com.torronix.scan.plugin.internal.logging.LoggingController
import com.torronix.scan.plugin.internal.logging.LoggingController.MessageKind
import sbt.util.Logger

/** Adapts [[sbt.util.Logger]] to a [[LoggingController]]. */
class SbtUtilLoggerAdapter(logger: Logger) extends LoggingController {

  override def out(msg: String): Unit = logger.out(msg)
  override def out(msg: String, e: Throwable): Unit = {
    logger.out(msg)
    logger.out(formatStackTrace(e))
  }

  /**
   * Success, success headers and identifiers get the success format, and failures, failure headers
   * and errors get the failure format, yet all of them are logged at info level. Any other kind
   * passes through unchanged.
   */
  override def log(kind: MessageKind, msg: String): Unit = kind match {
    case MessageKind.Success | MessageKind.SuccessHeader | MessageKind.Identifier => logger.info(success(msg))
    case MessageKind.Failure | MessageKind.FailureHeader | MessageKind.Error => logger.info(failure(msg))
    case _ => logger.info(msg)
  }

  override def warn(msg: String): Unit = logger.warn(msg)

  override def debug(msg: String): Unit = logger.debug(msg)
  override def debug(msg: String, e: Throwable): Unit = {
    logger.debug(msg)
    logger.debug(formatStackTrace(e))
  }

  override def ansiEnabled: Boolean = true
  override def interactive: Boolean = true
}
