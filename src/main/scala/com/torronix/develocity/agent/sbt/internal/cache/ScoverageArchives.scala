package com.torronix.develocity.agent.sbt.internal.cache

import java.io.File

import com.torronix.develocity.agent.sbt.internal.buildcache.OutputDirectories
import sbt.io.{FileFilter, GlobFilter, IO}

/** Where scoverage measurement archives are made, and how. */
object ScoverageArchives {

  def archiveDir(crossTarget: File): File = {
    val dir = OutputDirectories.measurementsDir(crossTarget)
    IO.createDirectory(dir)
    dir
  }

  def zipEntries(parentDir: File, files: Seq[File]): Seq[(File, String)] =
    files.map(file => file -> IO.relativize(parentDir, file).getOrElse(file.getName))

  /** Entries get one fixed time (2010-01-01), so the same measurements make the same archive. */
  val zipTime: Option[Long] = Some(1262304000000L)
}

/** What the scoverage compiler plugin's options say about its measurements. */
object ScoverageOptions {

  private val dataDirOption = "-P:scoverage:dataDir:"

  def dataDir(scalacOptions: Seq[String]): Option[File] =
    scalacOptions.collectFirst { case option if option.startsWith(dataDirOption) => new File(option.stripPrefix(dataDirOption)) }

  /** The files that scoverage's runtime writes into the data directory while tests run. */
  val measurementsFilter: FileFilter = GlobFilter("scoverage.measurements.*")
}
