/*
 * Lays out scan data paths under a storage dir. Only File objects are built here; nothing is
 * created on disk.
 */
package com.torronix.develocity.agent.sbt.internal.scan.storage

import java.io.File

import com.torronix.enterprise.version.buildagent.BuildAgentVersion

object DataDirectoryFactory extends Serializable {
  private val dirName = "build-scan-data"
  private val failureLogName = "upload-failure.log"

  def createDataDirectory(storageDir: File, agentVersion: BuildAgentVersion): DataDirectory = {
    val dataDir = new File(storageDir, dirName)
    // Example: storageDir /s gives /s/build-scan-data/<normalized version>. The failure log sits
    // beside these version folders, so it is shared across agent versions.
    val buildScanDataDir = new File(dataDir, agentVersion.normalize.asString)
    val globalUploadFailureLog = new File(dataDir, failureLogName)
    DataDirectory(dataDir, buildScanDataDir, globalUploadFailureLog)
  }
}
