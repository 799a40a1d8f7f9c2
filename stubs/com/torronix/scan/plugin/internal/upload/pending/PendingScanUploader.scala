// Stand-in for the outside pending-scan uploader: uploads every scan left in the pending-scans
// directory, deleting each one uploaded and printing its link.
package com.torronix.scan.plugin.internal.upload.pending

import java.io.File
import java.util.function.Consumer

import com.torronix.enterprise.agent.storage.AgentStorage
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.agent.tool.{AgentToolDefaults, AgentToolInfo}
import com.torronix.scan.plugin.internal.logging.LoggingController
import com.torronix.scan.plugin.internal.pkge
import com.torronix.scan.plugin.internal.publishing.{PublishConnectionFactory, PublishRequestFactory, PublishRequestSettings, Publisher}

final class PendingScanUploader(logging: LoggingController, requestMetadata: PublishRequestSettings, toolVersion: BuildAgentToolVersion,
                                scanDir: File, defaults: AgentToolDefaults, info: AgentToolInfo) {
  /** onUploaded (may be null) is given each link. */
  def upload(onUploaded: Consumer[String]): Unit = {
    val scans = Option(scanDir.listFiles()).getOrElse(Array.empty[File]).filter(_.isFile).sortBy(_.getName)
    if (scans.isEmpty) logging.debug("There are no pending Build Scans to upload.")
    // The pending-scans directory sits in the agent storage, which also holds the access keys.
    val requests = new PublishRequestFactory(requestMetadata.serverUrl, new AgentStorage(scanDir.getAbsoluteFile.getParentFile), info)
    val connections = new PublishConnectionFactory
    scans.foreach { scan =>
      try {
        val link = connections.post(requests.request(Publisher.read(scan), requestMetadata, pkge.a.a, defaults), requestMetadata, defaults)
        scan.delete()
        logging.out(link)
        if (onUploaded != null) onUploaded.accept(link)
      } catch {
        case e: Exception => logging.warn(s"Could not upload the pending Build Scan ${scan.getName} ($toolVersion): ${e.getMessage}")
      }
    }
  }
}
