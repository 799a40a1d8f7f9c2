package com.torronix.develocity.agent.sbt.internal.buildcache

import com.torronix.develocity.agent.sbt.internal.logging.StackTraceFormatter.formatStackTrace
import com.torronix.develocity.agent.sbt.internal.settings.SystemProperties
import sbt.util.Logger

/** The build cache operation that failed. */
trait LoadKind

/** A mode when exception occured in [[ExceptionHandlingCacheController.store]] */
private case object StoreMode extends LoadKind {
  override def toString: String = "store"
}

/** Warns about a failed cache operation; the build goes on as if the entry was not there. */
class ExceptionHandler(logger: Logger) {
  def handleException(mode: LoadKind, e: Throwable): Unit = {
    logger.warn(s"Could not $mode the build cache entry: ${e.getMessage}")
    if (SystemProperties.remotePrintStackTrace.getOrElse(sys.props, () => false)) logger.warn(formatStackTrace(e))
  }
}
