/*
 * Holds the three paths built by DataDirectoryFactory.createDataDirectory.
 */
package com.torronix.develocity.agent.sbt.internal.scan.storage

import java.io.File

case class DataDirectory(
  dataDir: File,
  versionedDataDir: File,
  globalUploadFailureLog: File
)
