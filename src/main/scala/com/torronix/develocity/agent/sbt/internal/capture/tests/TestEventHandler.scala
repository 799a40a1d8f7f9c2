/*
 * Declares the callbacks a test event handler receives: settings and counts per scope, then suite
 * start, case finish and suite finish with worker info, and worker completion.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.internal.listeners.{TestCaseFinished, TestSuiteFinished, TestSuiteStarted, WorkerActor}
import sbt.Scope

private[internal] trait TestEventHandler {
  def applySetting(scope: Scope, classRegistry: TestClassRegistry): Unit
  def applyCount(scope: Scope, count: Long): Unit
  def suiteStarted(info: WorkerActor.Info, event: TestSuiteStarted): Unit
  def caseFinished(info: WorkerActor.Info, event: TestCaseFinished): Unit
  def suiteFinished(info: WorkerActor.Info, event: TestSuiteFinished): Unit
  def workerFinished(info: WorkerActor.Info): Unit
}
