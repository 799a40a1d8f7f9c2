/*
 * Types compile, project root, test and exit into sbt's shell through standard input, then takes
 * the requested-commands fragment of each published scan in link order. On both sbt versions
 * exactly two scans must result, one for compile and one for test.
 */
package com.torronix.develocity.agent.sbt.e2e

import org.junit.Assert._
import org.junit.Test

/** Build scans in sbt's shell (J3): one per command, or one per task-engine run on sbt 1.9.9. */
class InteractiveIT {

  private def commandsOfScans(sbtVersion: String): Seq[String] = {
    val server = SbtRun.server()
    try {
      val result = SbtRun.shell(SbtRun.copyOfExample(), server, Seq("compile", "project root", "test", "exit"), s"-Dsbt.version=$sbtVersion")
      // The regex stops before the closing brace; get throws if a fetched scan has no
      // requested-commands event.
      SbtRun.scanLinks(server, result.output).map(link => """SbtRequestedCommands_1_0\{commands=\[[^\]]*\]""".r.findFirstIn(SbtRun.fetch(link)).get)
    } finally server.stop()
  }

  @Test def eachCommandTypedInTheShellGetsItsScan(): Unit =
    assertEquals(Seq("SbtRequestedCommands_1_0{commands=[compile]", "SbtRequestedCommands_1_0{commands=[test]"), commandsOfScans("1.10.7"))

  @Test def eachTaskEngineRunGetsItsScanOnSbt199(): Unit =
    assertEquals(Seq("SbtRequestedCommands_1_0{commands=[compile]", "SbtRequestedCommands_1_0{commands=[test]"), commandsOfScans("1.9.9"))
}
