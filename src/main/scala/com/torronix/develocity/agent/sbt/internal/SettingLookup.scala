/*
 * Declares a named sbt setting key and a match test against extracted build settings.
 */
package com.torronix.develocity.agent.sbt.internal

import sbt.{Extracted, SettingKey}

trait SettingLookup extends SettingsInitializer {
  def getKeyName: String

  def getSettingKey: SettingKey[_]

  def matches(extracted: Extracted): Boolean
}
