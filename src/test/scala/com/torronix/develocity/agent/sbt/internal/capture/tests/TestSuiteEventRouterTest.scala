/*
 * Checks TestSuiteEventRouter, which sits in front of a TestEventHandler. Calls for in-process
 * suites are forwarded as they arrive, while calls for forked suites, or for any suite when no
 * registry was applied, are buffered and replayed when the suite finishes, with the start
 * re-stamped from the cases' report times and durations. A finish without a buffer is dropped, and
 * suites still open when the worker finishes are closed as passed before the worker call is
 * forwarded. A Recorder turns each forwarded call into a string, so one list comparison checks
 * both the order and the content.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.internal.capture.tests.Fixtures._
import com.torronix.develocity.agent.sbt.internal.listeners.{TestCaseFinished, TestSuiteFinished, TestSuiteStarted, WorkerActor}
import org.junit.Assert._
import org.junit.Test
import sbt.protocol.testing.TestResult
import sbt.{LocalRootProject, Scope, Select}

import scala.collection.mutable

class TestSuiteEventRouterTest {

  private val scope = Scope(Select(LocalRootProject), Select(sbt.ConfigKey("test")), sbt.Zero, sbt.Zero)

  /** Writes down what reaches it: the kind of call, its time and suite, and the tests of cases. */
  private class Recorder extends TestEventHandler {
    /**
     * One string per forwarded call, in arrival order.
     */
    val calls = mutable.ListBuffer.empty[String]
    def applySetting(scope: Scope, classRegistry: TestClassRegistry): Unit = calls += "setting"
    def applyCount(scope: Scope, count: Long): Unit = calls += s"count $count"
    def suiteStarted(info: WorkerActor.Info, event: TestSuiteStarted): Unit = calls += s"start ${info.timestamp} ${event.name}"
    def caseFinished(info: WorkerActor.Info, event: TestCaseFinished): Unit =
      // Each suite in the case event is written as its name followed by its selectors, so a split
      // case event shows one entry per suite.
      calls += s"case ${info.timestamp} ${event.detail.map { case (s, es) => s + es.map(_.selector).mkString(":", ",", "") }.mkString}"
    def suiteFinished(info: WorkerActor.Info, event: TestSuiteFinished): Unit = calls += s"finish ${info.timestamp} ${event.name} ${event.result}"
    def workerFinished(info: WorkerActor.Info): Unit = calls += s"worker ${info.timestamp}"
  }

  @Test def forwardsInProcessSuitesAndReplaysForkedOnesWhenTheyFinish(): Unit = {
    val recorder = new Recorder
    val router = new TestSuiteEventRouter(recorder)
    // Only the second suite is forked; applySetting is forwarded immediately, as the recorded
    // "setting" shows.
    router.applySetting(scope, registry("a.Local" -> (TestFrameworkKind.JUnit4, false), "a.Forked" -> (TestFrameworkKind.JUnit4, true)))
    // The forked suite's start is held back and shows up only in the replay.
    router.suiteStarted(at(1000), TestSuiteStarted(scope, "a.Forked"))
    router.suiteStarted(at(1000), TestSuiteStarted(scope, "a.Local"))
    // one case event may carry several suites: each goes its own way
    router.caseFinished(at(10000), TestCaseFinished(scope, Map(
      "a.Forked" -> Seq(event("a.Forked", "one", duration = 300), event("a.Forked", "two", duration = 1200)),
      "a.Local" -> Seq(event("a.Local", "three")))))
    router.suiteFinished(at(10100), TestSuiteFinished(scope, "a.Local", Right(TestResult.Passed)))
    // Only the in-process half of the mixed case event is forwarded now.
    assertEquals(List("setting", "start 1000 a.Local", "case 10000 a.Local:TestSelector(a.Local.three)", "finish 10100 a.Local Right(Passed)"),
      recorder.calls.toList)
    recorder.calls.clear()
    // the forked suite starts when its longest case must have started: 10000 - 1200
    router.suiteFinished(at(12000), TestSuiteFinished(scope, "a.Forked", Right(TestResult.Failed)))
    // Both forked cases are replayed in one call that keeps its original 10000 timestamp, followed
    // by the finish with its own time and result.
    assertEquals(List("start 8800 a.Forked", "case 10000 a.Forked:TestSelector(a.Forked.one),TestSelector(a.Forked.two)",
      "finish 12000 a.Forked Right(Failed)"), recorder.calls.toList)
    // a repeated finish finds no buffer and is dropped
    recorder.calls.clear()
    router.suiteFinished(at(13000), TestSuiteFinished(scope, "a.Forked", Right(TestResult.Passed)))
    assertEquals(Nil, recorder.calls.toList)
  }

  @Test def finishesSuitesLeftOpenAsPassedAtTheirLastCaseWhenTheWorkerFinishes(): Unit = {
    val recorder = new Recorder
    val router = new TestSuiteEventRouter(recorder)
    // without frameworks for the scope every suite is buffered
    router.caseFinished(at(5000), TestCaseFinished(scope, Map("a.Open" -> Seq(event("a.Open", "one", duration = 100)))))
    router.caseFinished(at(7000), TestCaseFinished(scope, Map("a.Open" -> Seq(event("a.Open", "two", duration = 100)))))
    assertEquals(Nil, recorder.calls.toList)
    router.workerFinished(at(9000))
    // The start is 5000 - 100 = 4900 from the first report, each case keeps its report time, the
    // synthetic finish takes the last case's 7000 with Passed, and the worker call comes last.
    assertEquals(List("start 4900 a.Open", "case 5000 a.Open:TestSelector(a.Open.one)", "case 7000 a.Open:TestSelector(a.Open.two)",
      "finish 7000 a.Open Right(Passed)", "worker 9000"), recorder.calls.toList)
  }
}
