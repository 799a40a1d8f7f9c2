// Stand-in for the outside build-scan event model: test suite and test case events.
package com.torronix.scan.eventmodel.sbt

import java.lang.{Long => JLong}

import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0

/** forkOptionsId refers to an SbtForkOptions_1_0 id, or is null when the suite does not fork. */
final case class SbtTestSuiteStarted_1_0(taskId: Long, id: Long, name: String, forkOptionsId: JLong)
final case class SbtTestSuiteFinished_1_0(id: Long, outcome: SbtTestSuiteOutcome_1)
/** exception is the id of a stored exception, or null when none was thrown. */
final case class SbtTestSuiteError_1_0(suiteId: Long, exception: JLong)
final case class SbtTestCaseStarted_1_0(id: Long, suiteId: Long, name: String)
final case class SbtTestCaseFinished_1_0(id: Long, outcome: SbtTestCaseOutcome_1, durationKnown: Boolean)
final case class SbtTestCaseFailure_1_0(id: Long, exception: JLong)
final case class SbtForkOptions_1_0(id: Long, javaHome: SbtFileRef_1_0, workingDirectory: SbtFileRef_1_0)

final class SbtTestCaseOutcome_1 private (n: String, o: Int) extends SbtEnum[SbtTestCaseOutcome_1](n, o)

object SbtTestCaseOutcome_1 {
  val SUCCESS = new SbtTestCaseOutcome_1("SUCCESS", 0)
  val ERROR = new SbtTestCaseOutcome_1("ERROR", 1)
  val FAILURE = new SbtTestCaseOutcome_1("FAILURE", 2)
  val SKIPPED = new SbtTestCaseOutcome_1("SKIPPED", 3)
  val IGNORED = new SbtTestCaseOutcome_1("IGNORED", 4)
  val CANCELED = new SbtTestCaseOutcome_1("CANCELED", 5)
  val PENDING = new SbtTestCaseOutcome_1("PENDING", 6)
}

final class SbtTestSuiteOutcome_1 private (n: String, o: Int) extends SbtEnum[SbtTestSuiteOutcome_1](n, o)

object SbtTestSuiteOutcome_1 {
  val PASSED = new SbtTestSuiteOutcome_1("PASSED", 0)
  val FAILED = new SbtTestSuiteOutcome_1("FAILED", 1)
  val ERROR = new SbtTestSuiteOutcome_1("ERROR", 2)
}
