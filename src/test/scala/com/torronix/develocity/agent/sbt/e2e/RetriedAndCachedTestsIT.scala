package com.torronix.develocity.agent.sbt.e2e

import org.junit.Assert._
import org.junit.Test

/** J8 (test caching), J10 (test retry) and J11 (tests in the scan), in three sbt runs. */
class RetriedAndCachedTestsIT {

  private def count(text: String, part: String): Int = text.sliding(part.length).count(_ == part)

  /** Each test case of the scan by name, with the outcomes of its runs in order. */
  private def cases(scan: String): Map[String, List[String]] = {
    val names = "SbtTestCaseStarted_1_0\\{id=(\\d+), suiteId=\\d+, name=(\\w+)\\}".r.findAllMatchIn(scan).map(m => m.group(1) -> m.group(2)).toMap
    "SbtTestCaseFinished_1_0\\{id=(\\d+), outcome=(\\w+)".r.findAllMatchIn(scan).toList
      .groupBy(m => names(m.group(1))).map { case (name, ms) => name -> ms.map(_.group(2)) }
  }

  private def run(args: String*)(check: (SbtRun.Result, String) => Unit): Unit = {
    val server = SbtRun.server()
    try {
      val result = SbtRun(SbtRun.copyOfExample(), server, args: _*)
      val links = SbtRun.scanLinks(server, result.output)
      assertEquals(result.output, 1, links.size)
      check(result, SbtRun.fetch(links.head))
    } finally server.stop()
  }

  @Test def aFlakyTestPassesOnRetryAndTheResultComesFromTheCacheAfterClean(): Unit =
    run("-Dexample.flaky=true", "-Dexample.testRetry=1", "-Ddevelocity.internal.cache.verbose=true",
      "test", "clean", "test", "testOnly example.GreeterTest") { (result, scan) =>
      val out = result.output
      assertEquals(out, 0, result.exitCode)
      // J10: the flaky property failed, ran again and passed; the build passes with a warning
      assertEquals(out, 1, count(out, "Retrying the failed tests of example.GreeterProps"))
      assertEquals(out, 2, count(out, "[warn] All tests passed after retry, indicating that some tests are flaky."))
      assertTrue(out, out.contains("After 2nd run:\n[info] Passed: Total 2, Failed 0"))
      // J8: after clean the result is loaded, so the property (which would fail again) did not run
      val keys = "Computed cache key '[^']+ / (test\\w*) / \\w+': '(\\w+)'".r.findAllMatchIn(out).map(m => m.group(1) -> m.group(2)).toList
      assertEquals(List("test", "test", "testOnly"), keys.map(_._1))
      assertEquals(keys(0)._2, keys(1)._2)
      assertNotEquals(keys(0)._2, keys(2)._2)
      assertEquals(out, 1, count(out, "Loaded the result of 'cached-test' from the build cache"))
      assertEquals(out, 1, count(out, "GreeterProps.flaky: Falsified"))
      // J11: suites and cases, each run of a case with its outcome
      assertTrue(scan, scan.contains("name=example.GreeterTest, forkOptionsId=null}") && scan.contains("name=example.GreeterProps"))
      val outcomes = cases(scan)
      assertEquals(List("FAILURE", "SUCCESS"), outcomes("flaky"))
      assertEquals(List("SUCCESS", "SUCCESS"), outcomes("greetsByName"))
    }

  @Test def aFlakyTestFailsTheBuildUnderTheFailPolicyAndForkedTestsHaveForkOptions(): Unit =
    run("-Dexample.flaky=true", "-Dexample.fork=true", "-Dexample.testRetry=1,0,Fail", "testOnly example.GreeterProps") { (result, scan) =>
      val out = result.output
      assertNotEquals(out, 0, result.exitCode)
      assertTrue(out, out.contains("Retrying the failed tests of example.GreeterProps"))
      assertTrue(out, out.contains("[error] This build is configured to reject flaky tests."))
      assertTrue(scan, "SbtForkOptions_1_0\\{id=(\\d+), javaHome=.*workingDirectory=SbtFileRef_1_0\\(BASEDIR,\\)\\}".r.findFirstIn(scan).isDefined)
      assertTrue(scan, "name=example.GreeterProps, forkOptionsId=\\d+\\}".r.findFirstIn(scan).isDefined)
      assertEquals(List("FAILURE", "SUCCESS"), cases(scan)("flaky"))
    }

  @Test def aFailingJUnitTestIsRunAloneUpToMaxRetriesAndItsFailuresAreInTheScan(): Unit =
    run("-Dexample.fail=true", "-Dexample.testRetry=2", "test") { (result, scan) =>
      val out = result.output
      assertNotEquals(out, 0, result.exitCode)
      assertEquals(out, 2, count(out, "Retrying the failed tests of example.GreeterTest"))
      val outcomes = cases(scan)
      assertEquals(List("FAILURE", "FAILURE", "FAILURE"), outcomes("failsOnRequest"))
      // the passed test is not run again: JUnit reports it ignored
      assertEquals(List("SUCCESS", "IGNORED", "IGNORED"), outcomes("greetsByName"))
      assertEquals(List("SUCCESS"), outcomes("greetsAnyone"))
      assertEquals(scan, 3, count(scan, "SbtTestCaseFailure_1_0{"))
      assertTrue(scan, scan.contains("SbtException_1_0(org.junit.ComparisonFailure,expected:<[fals]e> but was:<[tru]e>"))
      assertTrue(scan, "SbtTestSuiteFinished_1_0\\{id=\\d+, outcome=FAILED\\}".r.findFirstIn(scan).isDefined)
    }
}
