package com.torronix.develocity.agent.sbt.internal.buildcache

import com.torronix.develocity.agent.sbt.internal.settings.SystemProperties
import sbt.util.{Level, Logger}

/**
 * Logs build cache messages: `log` at the cache's log level (debug unless the
 * develocity.internal.cache.defaultLogLevel property says info, or verbose logging is on).
 */
final class BuildLogger(logger: Logger, level: Level.Value) {
  def log(message: String): Unit = logger.log(level, message)

  def info(message: String): Unit = logger.info(message)

  def warn(message: String): Unit = logger.warn(message)
}

/** Builds the cache logger for an sbt logger. */
final class CacheLogging(level: => Level.Value) {
  def withLogger(logger: Logger, f: BuildLogger => Unit): Unit = f(new BuildLogger(logger, level))
}

object CacheLogging {
  val instance: CacheLogging = new CacheLogging(
    if (SystemProperties.cacheVerbose.getOrElse(sys.props, () => false)) Level.Info
    else SystemProperties.defaultLogLevel.getOrElse(sys.props, () => Level.Debug))
}
