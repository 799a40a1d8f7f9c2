// Stand-in for the outside agent tool identity and defaults: the User-Agent and timeouts of uploads.
package com.torronix.scan.plugin.internal.agent.tool

import java.time.Duration

import com.torronix.enterprise.version.buildagent.{BuildAgentToolType, BuildAgentVersion}
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion

final class AgentToolInfo private (val toolType: BuildAgentToolType, val agentVersion: BuildAgentVersion) {
  def userAgent(pluginVersion: Option[String]): String =
    pluginVersion.getOrElse(s"$toolType-scan-agent/$agentVersion") + s" ($toolType; Java ${sys.props("java.version")})"
}

object AgentToolInfo {
  def of(toolType: BuildAgentToolType): AgentToolInfo = new AgentToolInfo(toolType, CurrentBuildAgentVersion.get())
}

final class AgentToolDefaults(val connectTimeout: Duration, val requestTimeout: Duration)

object AgentToolDefaults {
  private val defaults = new AgentToolDefaults(Duration.ofSeconds(10), Duration.ofMinutes(2))

  def get: AgentToolDefaults = defaults
}
