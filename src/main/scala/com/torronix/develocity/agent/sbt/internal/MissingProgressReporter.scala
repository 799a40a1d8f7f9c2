/*
 * Fallback settings lookup, chosen when sbt.ExecuteProgress2 cannot be loaded. It appends a
 * DvTaskProgress reporter to progressReports and checks that the Global progressReports still
 * holds one. Its message explains the case where the reporter is missing.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.listeners.DvTaskProgress
import sbt.Keys._
import sbt._
import sbt.Def.Setting

private object MissingProgressReporter extends SettingLookup {

  override def getKeyName: String =
    missingReporterMessage

  override def getSettingKey: SettingKey[_] =
    progressReports

  override def initialize(contextAccess: ContextAccess): Seq[Setting[_]] = {
    Seq(
      progressReports += { TaskProgress(new DvTaskProgress(contextAccess)) }
    )
  }

  /**
   * False when the Global list holds no DvTaskProgress, for instance when a build assigned
   * progressReports directly instead of appending.
   */
  override def matches(extracted: Extracted): Boolean = {
    extracted
      .get { Global / progressReports }
      .exists(isDevelocityProgress)
  }

  private def isDevelocityProgress(x: TaskProgress): Boolean = {
    x.progress.isInstanceOf[DvTaskProgress]
  }

  private val missingReporterMessage =
    """Couldn't find Develocity event progress reporter in the list of registered reporters. Events won't be reported.
      |
      |Check that progressReports is not directly assigned to in your build. You can append your reporter with += instead.
      |""".stripMargin
}
