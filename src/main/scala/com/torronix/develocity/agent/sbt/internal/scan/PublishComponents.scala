/*
 * Builds the request factory, connection factory, publisher and control that a build scan is
 * published with. Only publisher reads the plugin's directories: it needs SbtDirectories for the
 * versioned data directory and the global upload failure log, and throws DevelocityException when
 * the directories are of any other kind.
 */
package com.torronix.develocity.agent.sbt.internal
package scan

import java.net.URL

import com.torronix.develocity.DevelocityException
import com.torronix.scan.plugin.internal.pkgg
import com.torronix.scan.plugin.internal.publishing.{PublishConnectionFactory, PublishControl, PublishRequestFactory, Publisher}
import com.torronix.scan.plugin.internal.agent.tool.AgentToolDefaults
import com.torronix.scan.plugin.internal.pkge

/** The parts a build scan is published with at the end of a build. */
object PublishComponents {
  def requestFactory(serverUrl: Option[URL], output: pkgg.d, ctx: PluginContext): PublishRequestFactory =
    new PublishRequestFactory(serverUrl, ctx.getAgentKind, ctx.getBuildAgentId)

  def connectionFactory(output: pkgg.d, ctx: PluginContext): PublishConnectionFactory = new PublishConnectionFactory

  def publisher(output: pkgg.d, scanEnvironment: pkge.a, uploadDefaults: AgentToolDefaults, ctx: PluginContext): Publisher =
    ctx.getDirectories match {
      case dirs: SbtDirectories =>
        new Publisher(dirs.data.versionedDataDir, dirs.data.globalUploadFailureLog, ctx.getAgentKind, output, ctx.getToolVersion,
          () => java.lang.Boolean.valueOf(ctx.getConfiguration.buildScan.backgroundUpload))
      case _ => throw new DevelocityException("The Develocity plugin not is fully initialized.")
    }

  def control(output: pkgg.d, ctx: PluginContext): PublishControl = new PublishControl
}
