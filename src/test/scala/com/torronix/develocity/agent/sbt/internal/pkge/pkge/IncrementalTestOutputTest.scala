/*
 * Checks IncrementalTestOutput, which chains the results of repeated test runs. Each continueWith
 * raises the attempt number, appends the new summary after the earlier ones under an ordinal
 * heading, and merges suite events so that a rerun's results replace earlier ones, except for
 * tests the rerun did not actually run. The chained value is also round-tripped through the build
 * cache's JSON format.
 */
package com.torronix.develocity.agent.sbt.internal.pkge.pkge

import com.torronix.develocity.agent.sbt.internal.capture.tests.Fixtures.event
import org.junit.Assert._
import org.junit.Test
import sbt.Tests
import sbt.protocol.testing.TestResult
import sbt.testing.Status
import sjsonnew.support.scalajson.unsafe.{CompactPrinter, Converter, Parser}

class IncrementalTestOutputTest {

  /**
   * A passed output with no events and one ScalaCheck summary holding the given text.
   */
  private def output(summary: String) = Tests.Output(TestResult.Passed, Map.empty, List(Tests.Summary("ScalaCheck", summary)))

  @Test def eachRunsSummaryFollowsTheEarlierOnesUnderItsOrdinal(): Unit = {
    val first = IncrementalTestOutput(None, Map.empty, output("run 1"))
    // scanLeft keeps the first output, so runs has 13 entries, attempts 1 to 13.
    val runs = (2 to 13).scanLeft(first)((o, n) => o.continueWith(output(s"run $n"), Map.empty))
    assertEquals(List(1, 2), List(first.attempt, runs(1).attempt))
    val text = runs.last.output.summaries.map(_.summaryText).mkString
    // Ordinals follow English suffixes: 2nd, 3rd, then 4th onward.
    assertTrue(text, text.startsWith("run 1\nAfter 2nd run:\nrun 2\nAfter 3rd run:\nrun 3\nAfter 4th run:\nrun 4\n"))
    // 11th, 12th and 13th take "th", not the suffix of their last digit.
    assertTrue(text, text.endsWith("After 11th run:\nrun 11\nAfter 12th run:\nrun 12\nAfter 13th run:\nrun 13"))
    // an empty earlier summary is replaced, not continued
    val afterEmpty = IncrementalTestOutput(None, Map.empty, output("")).continueWith(output("run 2"), Map.empty)
    assertEquals(List("run 2"), afterEmpty.output.summaries.map(_.summaryText).toList)
  }

  @Test def laterRunsReplaceEarlierResultsExceptForTestsTheyDidNotRun(): Unit = {
    val failed = IncrementalTestOutput(None, Map("a.A" -> List(event("a.A", "one"), event("a.A", "two", Status.Failure)),
      "b.B" -> List(event("b.B", "three"))), output(""))
    // One failed case in a.A makes the whole output Failed.
    assertEquals(TestResult.Failed, failed.result)
    // the rerun runs only a.A's failed test; JUnit reports the other one as ignored
    val rerun = failed.continueWith(output(""), Map("a.A" -> List(event("a.A", "one", Status.Ignored), event("a.A", "two"))))
    assertEquals(TestResult.Passed, rerun.result)
    assertEquals(2, rerun.attempt)
    val suites = rerun.output.events
    // a.A's "one" passed earlier and is only ignored in the rerun, so the earlier pass is kept: 2
    // passed and 0 ignored; b.B was not rerun and keeps its 1 pass.
    assertEquals(List(2, 0, 1), List(suites("a.A").passedCount, suites("a.A").ignoredCount, suites("b.B").passedCount))
    // the chain survives the build cache's JSON
    val format = TestCaching.cacheOptions.format
    // Written with the compact printer and parsed back with the cache's own format.
    val read = Converter.fromJsonUnsafe(Parser.parseUnsafe(CompactPrinter(Converter.toJsonUnsafe(rerun)(format))))(format)
    assertEquals((TestResult.Passed, 2, 2), (read.result, read.attempt, read.output.events("a.A").passedCount))
  }
}
