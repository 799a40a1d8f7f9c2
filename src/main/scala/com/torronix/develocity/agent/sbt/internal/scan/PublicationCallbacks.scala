package com.torronix.develocity.agent.sbt.internal.scan

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.pkge.{TermsOfUsePrompt, TermsOfUsePromptFactory}
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.pkgg

/** What publishing asks the user: the terms of use, when the scan goes to the public server. */
object PublicationCallbacks {
  def create(config: DevelocityConfiguration, output: pkgg.d, interactive: Boolean, agentVersion: BuildAgentToolVersion): TermsOfUsePrompt =
    TermsOfUsePromptFactory.create(config, output, interactive, agentVersion)
}
