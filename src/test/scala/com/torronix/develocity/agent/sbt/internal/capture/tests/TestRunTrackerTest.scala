/*
 * Drives TestRunTracker with worker events and checks the scan events it writes to an EventSink,
 * which here records each event with its millisecond timestamp. Cases reported together are laid
 * out back to back so that the last one ends at the report time, their outcomes and failures are
 * emitted, and a suite's finish is emitted with its outcome. A suite run twice in a forked worker
 * keeps one suite-started event with fork options, while each case run gets a new id. Each case
 * first registers the scope's class registry and a count, since events for other scopes are
 * dropped.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import java.net.URI

import com.torronix.develocity.agent.sbt.internal.capture.tests.Fixtures._
import com.torronix.develocity.agent.sbt.internal.listeners.{TestCaseFinished, TestSuiteFinished, TestSuiteStarted}
import com.torronix.develocity.agent.sbt.internal.model.ScopedKeyResolver
import com.torronix.develocity.agent.sbt.internal.pkge.pkge.IncrementalTestOutput.TestEvent
import com.torronix.develocity.agent.sbt.internal.scan.exception.{ExceptionFactoryProvider, StackTraceFactoryProvider}
import com.torronix.develocity.agent.sbt.internal.scan.tasks.ForkDirsFactory
import com.torronix.develocity.agent.sbt.internal.service.FileRefMapping
import com.torronix.scan.eventmodel.sbt._
import com.torronix.scan.plugin.internal.events.{EventHolder, EventSink}
import com.torronix.scan.plugin.internal.events.time.Timestamp
import org.junit.Assert._
import org.junit.Test
import sbt.protocol.testing.TestResult
import sbt.testing.{Status, TestSelector}
import sbt.util.Logger
import sbt.{LocalRootProject, Scope, Select}

import scala.collection.mutable

class TestRunTrackerTest {

  /**
   * Project-root scope in the test configuration; it is the only scope that receives a count.
   */
  private val scope = Scope(Select(LocalRootProject), Select(sbt.ConfigKey("test")), sbt.Zero, sbt.Zero)
  private val emitted = mutable.ListBuffer.empty[(Long, AnyRef)]
  private val sink = new EventSink {
    def emit(timestamp: Timestamp, event: AnyRef): Unit = emitted += timestamp.millis -> event
    // The tracker is expected to emit directly on these paths; a reserve call would fail the case.
    def reserve[T <: AnyRef](timestamp: Timestamp): EventHolder[T] = throw new UnsupportedOperationException
  }
  private val fileRefs = new FileRefMapping(Map.empty)
  /**
   * The collaborators share one empty file-ref mapping.
   */
  private val tracker = new TestRunTracker(sink, ExceptionFactoryProvider.createWithStore(StackTraceFactoryProvider.create(fileRefs)),
    new ScopedKeyResolver(() => 0, new URI("file:/build/"), Map.empty, Logger.Null, sink, fileRefs), fileRefs, ForkDirsFactory.getStore)

  /**
   * Keeps only case-level events, found by class simple name, so suite and other events do not
   * disturb the case timing checks.
   */
  private def cases: List[(Long, AnyRef)] = emitted.toList.filter(_._2.getClass.getSimpleName.startsWith("SbtTestCase"))

  @Test def laysCasesOutBackToBackUpToTheirReportAndRecordsOutcomes(): Unit = {
    tracker.applySetting(scope, registry("a.FooTest" -> (TestFrameworkKind.JUnit4, false)))
    tracker.applyCount(scope, 7)
    // events of scopes without a counted task are dropped
    tracker.suiteStarted(at(1), TestSuiteStarted(Scope.Global, "a.FooTest"))
    tracker.suiteStarted(at(8000), TestSuiteStarted(scope, "a.FooTest"))
    // The count given to applyCount, 7, is the first field of the suite-started event; the last
    // field is null for this in-process suite, unlike the forked suite later.
    val SbtTestSuiteStarted_1_0(7, suite, "a.FooTest", null) = emitted.toList match { case List((8000, e)) => e }
    emitted.clear()
    // Durations 300, 1200 and -1 reported at 10000: the positive ones total 1500, so "one" starts
    // at 8500 and ends at 8800, "two" runs 8800 to 10000, and "three", with no duration, starts
    // and finishes at 10000.
    tracker.caseFinished(at(10000), TestCaseFinished(scope, Map("a.FooTest" -> Seq(
      event("a.FooTest", "one", duration = 300), event("a.FooTest", "two", Status.Failure, 1200), event("a.FooTest", "three", Status.Ignored, -1)))))
    // The failure event precedes the finish of "two"; the ignored case's finish carries false
    // where the others carry true.
    val List((8500, SbtTestCaseStarted_1_0(one, `suite`, "one")), (8800, SbtTestCaseFinished_1_0(o1, SbtTestCaseOutcome_1.SUCCESS, true)),
      (8800, SbtTestCaseStarted_1_0(two, `suite`, "two")), (10000, SbtTestCaseFailure_1_0(t2, exception)),
      (10000, SbtTestCaseFinished_1_0(f2, SbtTestCaseOutcome_1.FAILURE, true)),
      (10000, SbtTestCaseStarted_1_0(three, `suite`, "three")), (10000, SbtTestCaseFinished_1_0(f3, SbtTestCaseOutcome_1.IGNORED, false))) = cases
    // Every event of a case repeats that case's id.
    assertEquals(List(one, one, two, two, two, three, three), List(one, o1, two, t2, f2, three, f3))
    assertNotNull(exception)
    emitted.clear()
    // a case said to take longer than the suite has run starts with the suite
    tracker.caseFinished(at(9000), TestCaseFinished(scope, Map("a.FooTest" -> Seq(event("a.FooTest", "four", duration = 5000)))))
    assertEquals(List(8000L, 13000L), cases.map(_._1))
    emitted.clear()
    tracker.suiteFinished(at(11000), TestSuiteFinished(scope, "a.FooTest", Right(TestResult.Failed)))
    tracker.workerFinished(at(14000))
    // The finish is stamped 13000, the end of the last case, later than the 11000 report, and
    // carries FAILED from the Failed result.
    assertEquals(List(13000L -> SbtTestSuiteFinished_1_0(suite, SbtTestSuiteOutcome_1.FAILED)), emitted.toList)
  }

  @Test def runsOfASuiteAgainShareTheSuiteAndGiveTheirCasesNewIds(): Unit = {
    tracker.applySetting(scope, registry("a.b.FooSpec" -> (TestFrameworkKind.ScalaCheck, true)))
    tracker.applyCount(scope, 3)
    // ScalaCheck prefixes the simple suite name; a forked run's selector names are new String instances
    def run(at0: Long): Unit = {
      tracker.suiteStarted(at(at0), TestSuiteStarted(scope, "a.b.FooSpec"))
      tracker.caseFinished(at(at0 + 10), TestCaseFinished(scope, Map("a.b.FooSpec" ->
        Seq(TestEvent("a.b.FooSpec", fingerprint, new TestSelector(new String("FooSpec.p")), Status.Success, new sbt.testing.OptionalThrowable(), 5)))))
      tracker.suiteFinished(at(at0 + 20), TestSuiteFinished(scope, "a.b.FooSpec", Right(TestResult.Passed)))
    }
    run(1000)
    run(2000)
    tracker.workerFinished(at(3000))
    val suites = emitted.collect { case (_, e: SbtTestSuiteStarted_1_0) => e }
    // Two runs of the same suite produce one suite-started event.
    assertEquals(1, suites.size)
    // A forked suite's start carries a fork options id, and the fork options themselves are
    // emitted as an event.
    assertNotNull(suites.head.forkOptionsId)
    assertTrue(emitted.exists(_._2.isInstanceOf[SbtForkOptions_1_0]))
    val started = emitted.collect { case (_, SbtTestCaseStarted_1_0(id, suite, name)) => (id, suite, name) }.toList
    assertEquals(List("p", "p"), started.map(_._3))
    assertEquals(Set(suites.head.id), started.map(_._2).toSet)
    // Both runs' cases belong to the single suite but have distinct ids.
    assertEquals(2, started.map(_._1).distinct.size)
  }
}
