/*
 * Contract for objects that produce sbt settings for the plugin from access to its context.
 */
package com.torronix.develocity.agent.sbt.internal

import sbt.Def.Setting

trait SettingsInitializer {
  def initialize(contextAccess: ContextAccess): Seq[Setting[_]]
}
