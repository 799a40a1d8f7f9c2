package com.torronix.develocity.agent.sbt.internal.buildcache

/**
 * A mode when exception occured in [[ExceptionHandlingCacheController.load]]
 */
private case object Load extends LoadKind {
  /**
   * Lowercase label used whenever this mode is rendered as text.
   */
  override def toString: String = "load"
}
