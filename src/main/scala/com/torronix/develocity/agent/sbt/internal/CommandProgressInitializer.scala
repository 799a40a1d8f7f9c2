/*
 * Adds a DvCommandProgress listener to sbt's commandProgress key and can check whether one is
 * registered in Global scope. getKeyName holds warning text rather than a key name.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.listeners.DvCommandProgress
import sbt.Def.Setting
import sbt._

object CommandProgressInitializer extends SettingLookup {

  override val getKeyName: String =
    """Couldn't find Develocity command progress listener in the list of registered listeners. Events won't be reported.
      |
      |Check that commandProgress is not directly assigned to in your build. You can append your listener with += instead.
      |""".stripMargin

  override def getSettingKey: SettingKey[_] = Keys.commandProgress

  override def initialize(contextAccess: ContextAccess): Seq[Setting[_]] = {
    // Appending with += keeps listeners the build already registered.
    Seq(Keys.commandProgress += new DvCommandProgress(contextAccess))
  }

  override def matches(extracted: Extracted): Boolean =
    // Only the Global-scoped value is checked; this is false when no listener is a
    // DvCommandProgress.
    extracted.get(Global / Keys.commandProgress).exists(_.isInstanceOf[DvCommandProgress])
}
