/*
 * Holds one shared instance of each format in this package, so the format classes can reach each
 * other through this object. This includes TestRunStateFormat reaching its own stateFormat for the
 * nested previous state. Status and TestResult are IsoStrings rather than object formats, and
 * callers wrap them with isoStringFormat to store them as JSON strings.
 */
package com.torronix.develocity.agent.sbt.internal.pkge.pkge

import sbt.protocol.testing.TestResult
import sbt.testing.OptionalThrowable
import sbt.testing.Status
import sbt.SuiteResult
import sbt.Tests.{Output => TestOutput}
import sbt.Tests.{Summary => TestSummary}
import sjsonnew.IsoString
import sjsonnew.JsonFormat

// JSON formats for sbt's test types and for the incremental test output built from them.
private object TestJsonFormats {
  import sjsonnew.BasicJsonProtocol._

  implicit val optionalThrowableFormat: JsonFormat[OptionalThrowable] = new OptionalThrowableFormat
  /**
   * Status is written as its string form and parsed with the Java enum's valueOf, which throws
   * IllegalArgumentException for an unknown name.
   */
  implicit val statusFormat: IsoString[Status] = IsoString.iso(_.toString, Status.valueOf)
  implicit val fingerprintFormat: JsonFormat[sbt.testing.Fingerprint] = new FingerprintFormat
  implicit val selectorFormat: JsonFormat[sbt.testing.Selector] = new SelectorFormat
  implicit val eventFormat: JsonFormat[sbt.testing.Event] = new EventFormat
  /**
   * Only "Passed", "Failed" and "Error" are parsed; any other string throws a MatchError when
   * read.
   */
  implicit val testResultFormat: IsoString[TestResult] = IsoString.iso(_.toString, {
    case "Passed" => TestResult.Passed
    case "Failed" => TestResult.Failed
    case "Error"  => TestResult.Error
  })
  implicit val suiteResultFormat: JsonFormat[SuiteResult] = new SuiteResultFormat
  implicit val summaryFormat: JsonFormat[TestSummary] = new SummaryFormat
  implicit val outputFormat: JsonFormat[TestOutput] = new OutputFormat
  implicit val stateFormat: JsonFormat[IncrementalTestOutput] = new TestRunStateFormat

  /**
   * Holds the empty state: no previous run, no events, and a Passed output with no results or
   * summaries. TestRunStateFormat returns it when there is no JSON value.
   */
  val state = IncrementalTestOutput(None, Map.empty, TestOutput(TestResult.Passed, Map.empty, Nil))
}
