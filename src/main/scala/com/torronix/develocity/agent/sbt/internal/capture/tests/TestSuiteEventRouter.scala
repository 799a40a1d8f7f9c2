/*
 * Routes sbt test events to a delegate handler, holding back the events of suites whose scope has
 * no registered TestClassRegistry or whose registry reports shouldFork for the suite name. For
 * those suites, the start event and each case event are stored in a SuiteBuffer per scope and
 * suite. They reach the delegate in start, cases, finish order once the suite or the worker
 * finishes. Other suites pass straight through. applySetting must run for a scope before its
 * events arrive, and workerFinished flushes leftover buffers as passed and resets all state.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.scan.plugin.internal.common.time.Timestamp
import sbt.testing.{ Event, NestedTestSelector }

import com.torronix.develocity.agent.sbt.internal.listeners.{
  TestCaseFinished, TestSuiteFinished, TestSuiteStarted, WorkerActor
}
import com.torronix.develocity.agent.sbt.internal.listeners.WorkerActor.Info
import sbt.Scope
import sbt.protocol.testing.TestResult

import scala.collection.mutable

/**
 * Reorders Test events into a form expected by Develocity.
 *
 * This class buffers suite and case data to have it reported at a later time,
 * allowing us to emit suite finished event only when all children
 * case events have happened.
 */
class TestSuiteEventRouter(delegate: TestEventHandler) extends TestEventHandler {

  /**
   * A group of test suites, identified by its scope.
   */
  private type Group = Scope

  /**
   * Keyed by scope and top-level suite name; an entry lives from the first start or case event of
   * a buffered suite until its finish.
   */
  private val suiteBuffers =
    mutable.Map.empty[(Group, String), SuiteBuffer]

  private val frameworksByScope =
    mutable.Map.empty[Scope, TestClassRegistry]

  def applySetting(scope: Scope, frameworks: TestClassRegistry): Unit = {
    frameworksByScope(scope) = frameworks
    delegate.applySetting(scope, frameworks)
  }

  def applyCount(scope: Scope, taskId: Long): Unit = {
    delegate.applyCount(scope, taskId)
  }

  def suiteStarted(info: Info, event: TestSuiteStarted): Unit = {
    // A buffered suite's start is held in the SuiteBuffer instead of being forwarded; if a case
    // event already created the buffer, that one is kept.
    if (isUntracked(event.scope, event.name)) {
      getOrCreateSuite(info, event.scope, event.name)
    } else {
      delegate.suiteStarted(info, event)
    }
  }

  def caseFinished(info: Info, event: TestCaseFinished): Unit = {
    // Each suite named in the event's detail is routed on its own, so one incoming event can
    // become several single-suite events.
    event.detail.foreach(recordTestCase(event, info))
  }

  def suiteFinished(info: Info, event: TestSuiteFinished): Unit = {
    finishSuite(info, event, isFake = false)
  }

  private def finishSuite(info: Info, event: TestSuiteFinished, isFake: Boolean): Unit = {
    val name = event.name
    if (isUntracked(event.scope, name)) {
      // If no buffer exists for the name, this finish is dropped and nothing reaches the delegate.
      suiteBuffers
        .remove((event.scope, name))
        .foreach(_.replayTo(delegate, info, event, isFake = isFake))
    } else {
      delegate.suiteFinished(info, event)
    }
  }

  def workerFinished(info: WorkerActor.Info): Unit = {
    // Suites that are never closed by the worker process, for whatever reason, are presumed passed.
    suiteBuffers.keys.foreach(finishSuitePassed(info))
    // Buffers are flushed before the maps are cleared because finishSuite looks up the scope's
    // registry to choose between replaying and forwarding.
    suiteBuffers.clear()
    frameworksByScope.clear()
    delegate.workerFinished(info)
  }

  private def finishSuitePassed(info: WorkerActor.Info)(key: (Group, String)): Unit = {
    val (scope, simpleName) = key
    finishSuite(
      info,
      TestSuiteFinished(scope, simpleName, Right(TestResult.Passed)),
      isFake = true
    )
  }

  private def recordTestCase(event: TestCaseFinished, info: Info)(tuple: (String, Seq[sbt.testing.Event])): Unit = {
    val (simpleSuiteName, seq) = tuple

    val filteredTestEvents =
      // Only suites that the scope's registry maps to uTest are filtered; without a registry the
      // events are kept unchanged.
      if (frameworksByScope.get(event.scope).map(_.getFramework(simpleSuiteName))
        .contains(TestFrameworkKind.UTest)) {
        seq.filter(isValidUTestTestCase)
      } else seq

    val testCaseFinished =
      event.copy(detail = Map(simpleSuiteName -> filteredTestEvents))

    if (isUntracked(event.scope, simpleSuiteName)) {
      val buffer = getOrCreateSuite(info, event.scope, simpleSuiteName)
      buffer.addEvent(info, testCaseFinished)
    } else {
      delegate.caseFinished(info, testCaseFinished)
    }
  }

  private def isUntracked(scope: Scope, topLevelSuiteName: String): Boolean =
    // forall on a missing registry yields true, so every suite of a scope that never got
    // applySetting is buffered.
    frameworksByScope.get(scope).forall(containsSuite(topLevelSuiteName, _))

  private def containsSuite(topLevelSuiteName: String, m: TestClassRegistry): Boolean =
    m.shouldFork(topLevelSuiteName)

  private def getOrCreateSuite(info: WorkerActor.Info, scope: Scope, topLevelSuiteName: String) =
    suiteBuffers.getOrElseUpdate(
      (scope, topLevelSuiteName),
      new SuiteBuffer(info, TestSuiteStarted(scope, topLevelSuiteName))
    )

  /**
   * Drops uTest entries whose nested selector has an empty test name.
   */
  private def isValidUTestTestCase(e: sbt.testing.Event) =
    e.selector() match {
      case sel: NestedTestSelector =>
        sel.testName().nonEmpty
      case _ => true
    }

  /**
   * Buffers the test case events of a suite until the suite finishes, then replays them.
   */
  private class SuiteBuffer(private[this] val originalInfo: WorkerActor.Info,
                            private[this] val startEvent: TestSuiteStarted) {

    private val bufferedEvents = mutable.ListBuffer.empty[(Info, TestCaseFinished)]

    def addEvent(info: WorkerActor.Info, event: TestCaseFinished): Unit = {
      bufferedEvents.append((info, event))
    }

    def replayTo(handler: TestEventHandler,
                 info: WorkerActor.Info,
                 finishEvent: TestSuiteFinished,
                 isFake: Boolean): Unit = {
      // The replayed start carries the earliest estimated case start rather than the time the
      // start event arrived.
      handler.suiteStarted(originalInfo.copy(timestamp = earliestTimestamp), startEvent)
      for (e <- bufferedEvents) {
        replayEvent(handler)(e)
      }
      // A synthesized finish takes the latest buffered case timestamp; e.g. cases at 4000 and 6500
      // ms give 6500. With no cases, both timestamp helpers fall back to the start info's
      // timestamp.
      val correctFinishInfo = if (isFake) info.copy(timestamp = latestTimestamp) else info
      handler.suiteFinished(correctFinishInfo, finishEvent)
    }

    private def earliestTimestamp: Timestamp = {
      if (bufferedEvents.isEmpty) {
        originalInfo.timestamp
      } else {
        new Timestamp(bufferedEvents.map(computeStartOffset).min)
      }
    }

    private def latestTimestamp: Timestamp = {
      if (bufferedEvents.isEmpty) {
        originalInfo.timestamp
      } else {
        bufferedEvents.map { case (info, _) => info.timestamp }.maxBy(_.millis)
      }
    }

    private def replayEvent(handler: TestEventHandler)(tuple: (WorkerActor.Info, TestCaseFinished)): Unit = {
      val (info, event) = tuple
      handler.caseFinished(info, event)
    }

    /**
     * Computes when the test case must have started by subtracting the longest nested test's duration
     * from the test case's finish time.
     */
    private def computeStartOffset(tuple: (WorkerActor.Info, TestCaseFinished)): Long = {
      val (info, event) = tuple
      val children = event
        .detail
        .getOrElse(startEvent.name, Nil)
        .map(getDuration)

      // Prepending 0 keeps the max defined for an empty list and never negative; e.g. a finish at
      // 10000 ms with durations 300 and 1200 gives a start of 8800.
      val allDurations = 0L +: children
      info.timestamp.millis - allDurations.max
    }

    private def getDuration(event: Event): Long = event.duration()
  }

}
