/*
 * Runs real sbt builds against a local ServerStandIn and checks the text of the scans it
 * publishes, found through the links printed in sbt's output. Most tests start their own server
 * and stop it in finally. Several tests share one failing run held in the companion's lazy vals,
 * so that run happens at most once per JVM, on the first test that reads it. Each assertion passes
 * sbt's output or the scan as its message, so a failure shows what was actually produced.
 */
package com.torronix.develocity.agent.sbt.e2e

import java.io.File

import com.torronix.stubs.server.ServerStandIn

import org.junit.Assert._
import org.junit.Test

/** Build scans of batch builds (J2) and what they capture (J1, J12, J13, J14), on sbt 1.10.7 and 1.9.9. */
class BuildScanIT {
  import BuildScanIT._

  /**
   * Expecting exactly one link shows that a batch compile publishes a single scan rather than one
   * per task.
   */
  @Test def compilePublishesABuildScanWithItsTasks(): Unit = {
    val server = SbtRun.server()
    try {
      val result = SbtRun(SbtRun.copyOfExample(), server, "compile")
      assertEquals(result.output, 0, result.exitCode)
      val links = SbtRun.scanLinks(server, result.output)
      assertEquals(result.output, 1, links.size)
      val scan = SbtRun.fetch(links.head)
      // Each check matches a fragment of the scan's text form, so a change in how events are
      // rendered breaks these strings even if the data is right.
      assertTrue(scan, scan.contains("SbtRequestedCommands_1_0{commands=[compile]}"))
      assertTrue(scan, scan.contains("SbtTaskStarted_1_0"))
      assertTrue(scan, scan.contains("outcome=SUCCESS"))
      assertTrue(scan, scan.contains("SbtBuildFinished_1_0{failed=false}"))
    } finally server.stop()
  }

  /**
   * Reads the shared run: -Dexample.fail=true makes a test fail, which gives the non-zero exit and
   * FAILED outcome, and -Dscan.tag.nightly with -Dscan.value.Branch=main give the tag and named
   * value.
   */
  @Test def aFailingTaskIsInTheScan(): Unit = {
    assertNotEquals(failing.output, 0, failing.exitCode)
    assertTrue(failingScan, failingScan.contains("outcome=FAILED"))
    assertTrue(failingScan, failingScan.contains("SbtException_1_0(sbt.TestsFailedException"))
    assertTrue(failingScan, failingScan.contains("SbtBuildFinished_1_0{failed=true}"))
    assertTrue(failingScan, failingScan.contains("SbtUserTag_1_0{tag=nightly}"))
    assertTrue(failingScan, failingScan.contains("SbtUserNamedValue_1_0{name=Branch, value=main}"))
  }

  /**
   * All three lines come from the shared run: the deprecated gradle.scan.uploadInBackground
   * property and the project-scoped set of develocityConfiguration; the last string is the project
   * the scope warning names.
   */
  @Test def configurationWarningsAreShown(): Unit = {
    assertTrue(failing.output, failing.output.contains("'gradle.scan.uploadInBackground' => 'develocity.scan.uploadInBackground'"))
    assertTrue(failing.output, failing.output.contains("The 'develocityConfiguration' setting must be defined in the 'Global' or 'ThisBuild' scope."))
    assertTrue(failing.output, failing.output.contains("[warn]   root"))
  }

  /**
   * .* does not cross line breaks, so the compiler's log text and an owner reference of kind TASK
   * with a numeric id must sit in the same line of the scan text.
   */
  @Test def taskLogsAreInTheScanOwnedByTheirTask(): Unit =
    assertTrue(failingScan, """SbtOutputStyledText_1_1\{spans=\[.*compiling 1 Scala source.*owner=SbtOutputOwnerRef_1_0\(TASK,\d+\)""".r.findFirstIn(failingScan).isDefined)

  @Test def resourceUsageIsInTheScan(): Unit = assertTrue(failingScan, failingScan.contains("SbtResourceUsage_2_0{id="))

  /**
   * Only the file's existence is checked, not its content.
   */
  @Test def dailyUsersAreReported(): Unit =
    assertTrue(new File(failingServerDir, "daily-users.log").isFile)

  /**
   * Pins sbt 1.9.9 through -Dsbt.version; the build still fails and is published, but the plugin
   * reports resource usage off below 1.10.0 and the scan has no resource-usage event.
   */
  @Test def theOlderManagerPublishesOnSbt199WithoutResourceUsage(): Unit = {
    val server = SbtRun.server()
    try {
      val result = SbtRun(SbtRun.copyOfExample(), server, "-Dsbt.version=1.9.9", "-Dexample.fail=true", "compile", "test")
      assertTrue(result.output, result.output.contains("Resource usage capturing is automatically disabled because sbt is below version 1.10.0."))
      val scan = SbtRun.fetch(SbtRun.scanLinks(server, result.output).head)
      assertTrue(scan, scan.contains("SbtBuildFinished_1_0{failed=true}"))
      assertFalse(scan, scan.contains("SbtResourceUsage_2_0"))
    } finally server.stop()
  }

  /**
   * Both runs use one build copy but separate storage directories, so nothing from the first run
   * is published by the second. The first run declines with a passing compile; the dump run prints
   * no link but leaves a build-scan- file in the build directory.
   */
  @Test def publishingCanBeDeclinedOrDumped(): Unit = {
    val server = SbtRun.server()
    try {
      val build = SbtRun.copyOfExample()
      val declined = SbtRun(build, server, SbtRun.ownStorage(), "-Dexample.publishOnFailure", "compile")
      assertEquals(declined.output, Nil, SbtRun.scanLinks(server, declined.output))
      val dumped = SbtRun(build, server, SbtRun.ownStorage(), "-Dscan.dump", "compile")
      assertEquals(dumped.output, Nil, SbtRun.scanLinks(server, dumped.output))
      assertTrue(dumped.output, build.listFiles.exists(_.getName.startsWith("build-scan-")))
    } finally server.stop()
  }

  /**
   * sbt is interrupted after the marker shows twice, while the 60-second sleep passed to the
   * example keeps the build running, so the Ctrl-C lands mid-build.
   */
  @Test def aCancelledBuildIsNotPublished(): Unit = {
    val server = SbtRun.server()
    try {
      // without the cache, so that both compiles run and say so
      val result = SbtRun.interrupted(SbtRun.copyOfExample(), server, "done compiling", 2, "-Ddevelocity.cache.local.enabled=false",
        "-Dexample.sleepMillis=60000", "test")
      assertTrue(result.output, result.output.contains("The build was cancelled. A build scan will not be published."))
      assertEquals(result.output, Nil, SbtRun.scanLinks(server, result.output))
    } finally server.stop()
  }
}

/**
 * Lazy vals start the shared server and run only when a test first reads them; port 0 lets the
 * server take a free port.
 */
object BuildScanIT {
  private lazy val failingServerDir = java.nio.file.Files.createTempDirectory("server").toFile
  private lazy val failingServer = ServerStandIn.start(0, failingServerDir, None, None)
  /** One run for several jobs: a failing test, scan properties, a deprecated property and a project-scoped setting. */
  private lazy val failing = SbtRun(SbtRun.copyOfExample(), failingServer, SbtRun.ownStorage(), "-Dexample.fail=true",
    "-Dscan.tag.nightly", "-Dscan.value.Branch=main", "-Dgradle.scan.uploadInBackground=false",
    "set develocityConfiguration := develocityConfiguration.value", "compile", "test")
  /**
   * head throws if the run printed no link, which fails every test that reads failingScan.
   */
  private lazy val failingScan = SbtRun.fetch(SbtRun.scanLinks(failingServer, failing.output).head)
}
