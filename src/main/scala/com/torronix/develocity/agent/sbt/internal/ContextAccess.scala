package com.torronix.develocity.agent.sbt.internal

/** Gives the plugin context in effect now: the no-op context until the build is loaded, then the build's. */
trait ContextAccess {
  def context(): PluginContext
}
