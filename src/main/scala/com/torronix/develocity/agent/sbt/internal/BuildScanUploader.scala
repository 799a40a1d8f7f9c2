/*
 * Runs PendingScanUploader against the scan directory under the plugin's storage directory, then
 * calls refresh on the context. The current plugin context must expose SbtDirectories. Request
 * metadata is resolved from its configuration and plugin version. That metadata, the wrapped sbt
 * logger, the tool version, the scan directory and the sbt tool info are passed to the uploader.
 * Any other directory source throws a DevelocityException instead.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.DevelocityException
import com.torronix.develocity.agent.sbt.internal.logging.{SbtUtilLoggerAdapter => SbtLoggerAdapter}
import com.torronix.develocity.agent.sbt.internal.settings.{ResolveSanitizedSettings => RequestMetadataFactory}
import com.torronix.enterprise.agent.storage.AgentStorageLocations
import com.torronix.enterprise.version.buildagent.BuildAgentToolType
import com.torronix.scan.plugin.internal.agent.tool.{AgentToolDefaults, AgentToolInfo}
import com.torronix.scan.plugin.internal.upload.pending.PendingScanUploader

private[develocity] final class BuildScanUploader(contextAccess: ContextAccess) {

  def upload(): Unit = {
    val context0 = contextAccess.context
    context0.getDirectories match {
      case context: SbtDirectories =>
        // Storage locations here come only from storageDir. SbtPluginContext.createAgentConnection
        // merges the defaults in as well.
        val gitStateDaemon = AgentStorageLocations.forDirectory(context.storageDir.toFile).scanDir
        val buildRequestMetaData = RequestMetadataFactory.resolve(context0.getConfiguration, Some(context0.getPluginVersion))
        val upload = new PendingScanUploader(
          new SbtLoggerAdapter(
            context0.getLogger
          ),
          buildRequestMetaData,
          context0.getToolVersion,
          gitStateDaemon,
          AgentToolDefaults.get,
          AgentToolInfo.of(BuildAgentToolType.SBT)
        )
        upload.upload(null)
        // In SbtPluginContext, refresh drops the cached AgentStorage, so the next getAgentKind
        // call builds a new one.
        context0.refresh();
      case _ => throw new DevelocityException(
        "The Develocity plugin not is fully initialized."
      )
    }
  }
}
