/*
 * Groups the directories the plugin uses, exposed as a DirectorySource: build base, sbt home,
 * optional Ivy home, data directory and storage directory.
 */
package com.torronix.develocity.agent.sbt.internal

import java.nio.file.Path

import com.torronix.develocity.agent.sbt.internal.scan.storage.DataDirectory

case class SbtDirectories(baseDir: Path,
                                  sbtHome: Path,
                                  ivyHome: Option[Path],
                                  data: DataDirectory,
                                  storageDir: Path) extends DirectorySource
