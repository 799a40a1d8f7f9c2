// Stand-in for the outside build scan publisher: uploads a scan's text to the server in the
// settings once upload is enabled, and prints its link.
package com.torronix.scan.plugin.internal.buildscan.upload

import com.torronix.enterprise.agent.kind.AgentKind
import com.torronix.enterprise.version.buildagent.BuildAgentToolType
import com.torronix.scan.plugin.internal.agent.tool.{AgentToolDefaults, AgentToolInfo}
import com.torronix.scan.plugin.internal.logging.LoggingController
import com.torronix.scan.plugin.internal.pkge
import com.torronix.scan.plugin.internal.publishing.{PublishConnectionFactory, PublishRequestFactory, PublishRequestSettings}

trait BuildScanPublisher {
  /** The scan's link, or None when it was not uploaded. */
  def publish(scanText: String, settings: PublishRequestSettings): Option[String]
}

class DefaultBuildScanPublisher(agentKind: AgentKind, logging: LoggingController, tool: BuildAgentToolType) extends BuildScanPublisher {
  @volatile private var uploadEnabled = false

  def enableUpload(): Unit = uploadEnabled = true

  override def publish(scanText: String, settings: PublishRequestSettings): Option[String] =
    if (!uploadEnabled) {
      logging.out("Build Scan upload is disabled.")
      None
    } else {
      val request = new PublishRequestFactory(settings.serverUrl, agentKind, AgentToolInfo.of(tool)).request(scanText, settings, pkge.a.a, AgentToolDefaults.get)
      try {
        val link = new PublishConnectionFactory().post(request, settings, AgentToolDefaults.get)
        logging.out(link)
        Some(link)
      } catch {
        case e: Exception =>
          logging.out("Publishing the Build Scan failed: " + e.getMessage, e)
          None
      }
    }
}
