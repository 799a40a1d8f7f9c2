package com.torronix.develocity.agent.sbt.internal.buildcache

import java.io.File

import sbt.{Def, Task}

/** Files that a cached task's entry carries besides its result, such as coverage measurements. */
trait MeasurementProvider {
  def directories: Seq[String]

  def measurementsTask: Def.Initialize[Task[Seq[OutputFile]]]
}

object OutputDirectories {
  def measurementsDir(crossTarget: File): File = new File(new File(crossTarget, "develocity"), "measurements")
}
