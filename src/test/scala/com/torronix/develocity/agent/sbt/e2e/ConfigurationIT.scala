/*
 * Checks in one compile that setting Global / commandProgress to Nil makes the plugin warn that
 * its listener is missing, that logLevel Warn still prints the cache configuration, and that no
 * scan is published.
 */
package com.torronix.develocity.agent.sbt.e2e

import org.junit.Assert._
import org.junit.Test

/** The configuration (J1): the plugin's log level, and a build that replaces the progress listener. */
class ConfigurationIT {

  @Test def aReplacedListenerIsWarnedAboutAndTheLogLevelApplies(): Unit = {
    val server = SbtRun.server()
    try {
      val result = SbtRun(SbtRun.copyOfExample(), server, "set ThisBuild / develocityConfiguration / logLevel := Level.Warn",
        "set Global / commandProgress := Nil", "compile")
      assertTrue(result.output, result.output.contains("Couldn't find Develocity command progress listener"))
      // findAllIn counts occurrences, so the configuration printed twice also fails.
      assertEquals(result.output, 1, "Using the build cache with the following configuration".r.findAllIn(result.output).size)
      assertEquals(result.output, Nil, SbtRun.scanLinks(server, result.output))
    } finally server.stop()
  }
}
