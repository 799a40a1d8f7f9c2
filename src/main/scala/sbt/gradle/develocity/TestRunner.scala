/*
 * Runs one test task's groups through sbt's allTestGroupsTask and, while the retry tracker decides
 * Continue and failures remain, runs again only the suites that failed, each attempt being a
 * nested dynamic task. The tracker is reset once per run and read under its own lock after each
 * attempt, since the test report listener records events into it from test threads.
 */
package sbt.gradle.develocity

import com.torronix.develocity.agent.sbt.api.configuration.TestRetry
import com.torronix.develocity.agent.sbt.internal.capture.tests.{RetryTracker, TestClassRegistry, TestFrameworkKind}
import com.torronix.develocity.agent.sbt.internal.capture.tests.RetryTracker.{Continue, MaxFailuresExceeded}
import com.torronix.develocity.agent.sbt.internal.pkge.pkge.{FailureFilter, IncrementalTestOutput}
import com.torronix.develocity.agent.sbt.internal.scan.test.TestSupport
import sbt._
import sbt.Keys._
import sbt.protocol.testing.TestResult
import sbt.testing.{Event, Selector, SuiteSelector, TestSelector}

/**
 * Runs tests as sbt's `executeTests` does (in sbt's package, to reach its test runner), then runs
 * the failed ones again for as long as the retry tracker says to continue. Each run continues the
 * output of the one before.
 */
object TestRunner {

  def run(key: Scoped, exec: Tests.Execution, retry: TestRetry, fws: TestClassRegistry): Def.Initialize[Task[IncrementalTestOutput]] =
    Def.taskDyn {
      val tracker = TestSupport.retryState.value
      tracker.reset()
      attempt(key, exec, retry, fws, tracker, (key / testGrouping).value, None)
    }

  private def attempt(key: Scoped, exec: Tests.Execution, retry: TestRetry, fws: TestClassRegistry, tracker: RetryTracker,
                      groups: Seq[Tests.Group], previous: Option[IncrementalTestOutput]): Def.Initialize[Task[IncrementalTestOutput]] =
    Def.taskDyn {
      val output = runGroups(key, exec, groups).value
      val log = (key / streams).value.log
      val decision = tracker.synchronized(tracker.nextDecision())
      // The first attempt starts the report with no previous output; each later one extends the
      // earlier report through continueWith.
      val report = previous.fold(IncrementalTestOutput(None, decision.events, output))(_.continueWith(output, decision.events))
      // Keeps, per suite, only the failure events and drops suites left with none; for example {A
      // -> [pass, fail], B -> [pass]} gives {A -> [fail]}.
      val failed = decision.events.mapValues(_.filter(FailureFilter.isFailure)).filter(_._2.nonEmpty)
      val passed = output.overall == TestResult.Passed
      decision match {
        // A retry needs both a non-passed overall result and at least one failure event; a
        // Continue without failure events ends the loop with the report as it is.
        case Continue(_) if !passed && failed.nonEmpty =>
          log.info(s"Retrying the failed tests of ${failed.keys.toList.sorted.mkString(", ")}")
          attempt(key, exec, retry, fws, tracker, rerunGroups(groups, failed, fws), Some(report))
        // When the tracker stops retries for too many failures, the report is returned with a
        // warning; a passed run ends without one.
        case MaxFailuresExceeded(_) if !passed =>
          log.warn(s"The failed tests are not retried: more than ${retry.maxFailures} tests failed.")
          Def.task(report)
        case _ => Def.task(report)
      }
    }

  private def runGroups(key: Scoped, exec: Tests.Execution, groups: Seq[Tests.Group]): Def.Initialize[Task[Tests.Output]] =
    Def.taskDyn {
      Defaults.allTestGroupsTask(
        (key / streams).value,
        loadedTestFrameworks.value,
        testLoader.value,
        groups,
        exec,
        (key / fullClasspath).value,
        testForkedParallel.value,
        (key / javaOptions).value,
        classLoaderLayeringStrategy.value,
        projectId = s"${thisProject.value.id} / "
      )
    }

  /** The failed suites only; a JUnit suite runs only its failed tests, other suites run whole. */
  private def rerunGroups(groups: Seq[Tests.Group], failed: Map[String, List[Event]], fws: TestClassRegistry): Seq[Tests.Group] =
    groups.map { group =>
      group.withTests(group.tests.filter(t => failed.contains(t.name)).map { t =>
        new TestDefinition(t.name, t.fingerprint, t.explicitlySpecified, selectors(t.name, failed(t.name), fws))
      })
    }.filter(_.tests.nonEmpty)

  // JUnit (through junit-interface) selects tests by method name, the event's test name less the suite
  private def selectors(suite: String, failed: List[Event], fws: TestClassRegistry): Array[Selector] = {
    val methods = failed.map(_.selector).collect {
      case s: TestSelector if s.testName.startsWith(suite + ".") => s.testName.stripPrefix(suite + ".")
    }
    // Method selectors are used only for JUnit 4 suites, and only when every failed event had a
    // TestSelector prefixed by the suite name; otherwise the whole suite reruns. For example,
    // suite a.T with failures a.T.m1 twice gives one selector, m1.
    if (fws.getFramework(suite) == TestFrameworkKind.JUnit4 && methods.size == failed.size)
      methods.distinct.map(name => new TestSelector(name): Selector).toArray
    else Array(new SuiteSelector)
  }
}
