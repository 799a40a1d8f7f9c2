/*
 * Builds a TermsOfUsePrompt by choosing a prompter and copying any configured terms-of-use url and
 * flag into fresh settings.
 */
package com.torronix.develocity.agent.sbt.internal.pkge

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.pkga.pkga.a
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.pkgg.d
import com.torronix.scan.plugin.internal.pkgk.pkgd

object TermsOfUsePromptFactory {

  def create(config: DevelocityConfiguration,
             logger: d,
             interactive: Boolean,
             agentToolVersion: BuildAgentToolVersion): TermsOfUsePrompt = {
    val sbtVersionSupportsTermsOfUsePrompt = agentToolVersion.toolVersion.isAtLeast(a.c)
    // sbt.internal.util.i is used when the tool version is at least a.c or the session is
    // interactive. Otherwise a new pkgd.a is used.
    val settingsPrompter: pkgd.f = if (sbtVersionSupportsTermsOfUsePrompt || interactive) {
      sbt.internal.util.i
    } else {
      new pkgd.a
    }
    create(config, logger, settingsPrompter)
  }

  def create(config: DevelocityConfiguration,
             logger: d,
             prompter: pkgd.f): TermsOfUsePrompt = {
    val settings = new pkgd.c(new pkgd.b)
    // When termsOfUse is None, nothing is copied into settings.
    config.buildScan.termsOfUse match {
      case Some((url, afterDeadline)) =>
        settings.a(url.toString)
        settings.b(java.lang.Boolean.toString(afterDeadline))
      case _ =>
    }
    new TermsOfUsePrompt(settings, logger, prompter)
  }

  /**
   * Throws for any T, so it can serve methods of any return type.
   */
  def unsupported[T]: T =
    throw new UnsupportedOperationException("Unsupported by sbt")
}
