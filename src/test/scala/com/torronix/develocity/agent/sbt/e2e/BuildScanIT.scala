package com.torronix.develocity.agent.sbt.e2e

import org.junit.Assert._
import org.junit.Test

class BuildScanIT {

  @Test def compilePublishesABuildScanWithItsTasks(): Unit = {
    val server = SbtRun.server()
    try {
      val result = SbtRun(SbtRun.copyOfExample(), server, "compile")
      assertEquals(result.output, 0, result.exitCode)
      val links = SbtRun.scanLinks(server, result.output)
      assertEquals(result.output, 1, links.size)
      val scan = SbtRun.fetch(links.head)
      assertTrue(scan, scan.contains("SbtRequestedCommands_1_0{commands=[compile]}"))
      assertTrue(scan, scan.contains("SbtTaskStarted_1_0"))
      assertTrue(scan, scan.contains("outcome=SUCCESS"))
      assertTrue(scan, scan.contains("SbtBuildFinished_1_0{failed=false}"))
    } finally server.stop()
  }
}
