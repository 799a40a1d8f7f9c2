/*
 * Supplies a MeasurementProvider for scoverage data. Its task takes the optional measurements
 * archive from TestSupport and returns it as a single OutputFile tagged "scoverage-measurements",
 * so a file is always reported.
 */
package com.torronix.develocity.agent.sbt.internal.integration.tests

import com.torronix.develocity.agent.sbt.internal.buildcache.{MeasurementProvider, OutputDirectories, OutputFile}
import sbt.Keys._
import sbt.{Def, _}
import sbt.io.IO
import com.torronix.develocity.agent.sbt.internal.scan.test.TestSupport

object ScoverageTasks {

  object ScoverageMeasurementsSetting extends MeasurementProvider {

    private final val directoryName = "scoverage-measurements"

    def getDirectoryName: String = directoryName

    def name: String = directoryName

    override def directories: Seq[String] = Seq(getDirectoryName)

    override def measurementsTask: Def.Initialize[Task[Seq[OutputFile]]] = Def.task {
      val option = TestSupport.scoverageMeasurementsArchive.value
      val configuration = Keys.configuration.value
      val file = crossTarget.value
      // The measurements directory is derived from crossTarget, so each Scala version's target
      // gets its own fallback files.
      val dir = OutputDirectories.measurementsDir(file)
      val id = configuration.id
      val directoryName = getDirectoryName
      // fall back to an empty archive when no measurements were recorded
      val file2 = option match {
        // A recorded path whose file was deleted is treated the same as None.
        case Some(file) if file.exists() => file
        case _ =>
          // The configuration id keeps fallbacks apart, e.g. "test" gives
          // empty-scoverage-measurements-test.zip. IO.touch creates the file if absent.
          val file = dir / s"empty-scoverage-measurements-$id.zip"
          IO.touch(file)
          file
      }
      Seq(new OutputFile(directoryName, file2))
    }
  }

}
