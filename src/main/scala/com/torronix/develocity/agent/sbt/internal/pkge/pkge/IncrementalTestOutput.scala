/*
 * Builds up test results across repeated runs as a chain of immutable snapshots, each holding the
 * previous snapshot, that run's events per suite name, and sbt's Tests.Output for that run.
 * Calling continueWith on the latest snapshot adds the next run. Lazy fields fold the whole chain,
 * merging summaries by name and events per suite, so outcomes from later runs win. buildOutput
 * then reports all runs as one Tests.Output whose result is the worst suite result.
 */
package com.torronix.develocity.agent.sbt.internal.pkge
package pkge

import _root_.sbt.SuiteResult
import _root_.sbt.Tests
import _root_.sbt.protocol.testing.TestResult
import _root_.sbt.testing._

object IncrementalTestOutput {

  case class DevelocityAnnotatedFingerprint(isModule: Boolean, annotationName: String) extends AnnotatedFingerprint

  case class DevelocitySubclassFingerprint(isModule: Boolean, superclassName: String, requireNoArgConstructor: Boolean) extends SubclassFingerprint

  case class TestEvent(fullyQualifiedName: String, fingerprint: Fingerprint, selector: Selector,
                       status: Status, throwable: OptionalThrowable, duration: Long) extends Event

  def apply(previous: Option[IncrementalTestOutput], events: Map[String, List[Event]], underlying: Tests.Output): IncrementalTestOutput =
    new IncrementalTestOutput(previous, events, underlying)
}

final class IncrementalTestOutput(val previous: Option[IncrementalTestOutput],
                                  val events: Map[String, List[Event]],
                                  val underlying: Tests.Output) {

  /**
   * Starts from the previous snapshot's merged map, so a name seen in an earlier run gets this
   * run's text appended rather than replaced.
   */
  private lazy val summaries: Map[String, Tests.Summary] = {
    underlying.summaries.foldLeft(previous.map(_.summaries).getOrElse(Map.empty)) {
      (acc, summary) => acc + (summary.name -> mergeSummary(acc.get(summary.name), summary))
    }
  }

  private lazy val mergedEvents: Map[String, List[Event]] =
    events.foldLeft(previous.map(_.mergedEvents).getOrElse(Map.empty[String, List[Event]])) {
      // Suites missing from this run keep their earlier events unchanged.
      case (events, event) => events + (event._1 -> mergeEvents(events.get(event._1), event._2))
    }

  private lazy val suiteResults: Map[String, SuiteResult] = mergedEvents.mapValues(events => SuiteResult(events))

  /**
   * Gives 0 for a snapshot with no previous one, 1 after one continueWith, and so on.
   */
  lazy val runNumber: Int = previous.map(_.runNumber).getOrElse(-1) + 1

  def buildOutput: Tests.Output = new Tests.Output(overallResult, suiteResults, summaries.values.toList)

  // the names under which the test tasks read a run
  def result: TestResult = overallResult
  /** The first run is attempt 1. */
  def attempt: Int = runNumber + 1
  def output: Tests.Output = buildOutput

  /**
   * Keeps the most severe suite result, so suites Passed, Error and Failed give Error, and no
   * suites give Passed.
   */
  def overallResult: TestResult = suiteResults.values.foldLeft[TestResult](TestResult.Passed) {
    (acc, result) => if (resultSeverity(acc) < resultSeverity(result.result)) result.result else acc
  }

  def continueWith(report: Tests.Output, events: Map[String, List[Event]]): IncrementalTestOutput =
    new IncrementalTestOutput(Some(this), events, report)

  private def resultSeverity(result: TestResult): Int =
    result match {
      case TestResult.Passed => 0
      case TestResult.Failed => 1
      case TestResult.Error => 2
    }

  /**
   * For example, 1 gives "1st", 11 gives "11th", 22 gives "22nd" and 113 gives "113th".
   */
  private def withOrdinalSuffix(n: Int) = {
    n + (n % 10 match {
      case 1 if n % 100 != 11 => "st"
      case 2 if n % 100 != 12 => "nd"
      case 3 if n % 100 != 13 => "rd"
      case _ => "th"
    })
  }

  private def mergeSummary(previousSummary: Option[Tests.Summary], current: Tests.Summary): Tests.Summary = {
    previousSummary match {
      // An earlier summary with empty text is dropped in favour of the current one.
      case Some(previous) if previous.summaryText.nonEmpty =>
        previous.copy(summaryText = s"""${previous.summaryText}
                                   |After ${withOrdinalSuffix(attempt)} run:
                                   |${current.summaryText}""".stripMargin)
      case _ => current
    }
  }

  // Events of the current run replace earlier ones per selector, except skips of tests that were already reported
  private def mergeEvents(previous: Option[List[Event]], current: List[Event]): List[Event] = {
    // Keys on the selector's hash, and ++ lets current groups replace earlier ones. If A earlier
    // Failed, a current Passed for A leaves only Passed, while a current Skipped for A is dropped
    // and Failed stays.
    val previousEvents = previous.getOrElse(Nil).groupBy(_.selector.hashCode)
    (previousEvents ++ current.filterNot(e => isNotRun(e) && previousEvents.contains(e.selector.hashCode)).groupBy(e => e.selector.hashCode)).values.toList.flatten
  }

  /**
   * An event with one of these statuses never replaces an earlier event for the same selector.
   */
  private def isNotRun(event: Event): Boolean = {
    event.status() match {
      case Status.Skipped | Status.Ignored | Status.Canceled | Status.Pending => true
      case _ => false
    }
  }

}
