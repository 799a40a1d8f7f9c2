/*
 * Each test runs sbt several times over one build copy and one storage directory, so scan data
 * left by an earlier run is visible to a later one. Uploads are made to fail by pointing the
 * server URL at port 1 on the loopback, where nothing answers.
 */
package com.torronix.develocity.agent.sbt.e2e

import org.junit.Assert._
import org.junit.Test

/** Publishing the previous build's scan (J4), background upload (J5) and the terms of use (J6). */
class PublishIT {
  /**
   * Port 1 on the loopback, so any upload attempt fails.
   */
  private val unreachable = "-Dexample.server.url=http://127.0.0.1:1"

  @Test def theScanOfABuildThatWasNotPublishedIsPublishedLater(): Unit = {
    val server = SbtRun.server()
    try {
      val build = SbtRun.copyOfExample()
      val storage = SbtRun.ownStorage()
      val notPublished = SbtRun(build, server, storage, "-Dscan=false", "compile")
      assertEquals(notPublished.output, Nil, SbtRun.scanLinks(server, notPublished.output))
      // The first publish attempt goes to the unreachable URL; its failure must keep the stored
      // data so the third run can still publish the compile's scan.
      val failed = SbtRun(build, server, storage, unreachable, "develocityBuildScanPublishPrevious")
      assertTrue(failed.output, failed.output.contains("You can retry by running 'develocityBuildScanPublishPrevious' again."))
      val published = SbtRun(build, server, storage, "develocityBuildScanPublishPrevious")
      val scan = SbtRun.fetch(SbtRun.scanLinks(server, published.output).head)
      assertTrue(scan, scan.contains("SbtRequestedCommands_1_0{commands=[compile]}"))
    } finally server.stop()
  }

  @Test def aScanLeftPendingIsUploadedByTheNextBuild(): Unit = {
    val server = SbtRun.server()
    try {
      val build = SbtRun.copyOfExample()
      val storage = SbtRun.ownStorage()
      val background = "-Ddevelocity.scan.uploadInBackground"
      val down = SbtRun(build, server, storage, unreachable, background, "compile")
      assertTrue(down.output, down.output.contains("The Build Scan will be uploaded in the background."))
      // Recovers the storage path by removing the property prefix from ownStorage's value.
      val failureLog = new java.io.File(storage.stripPrefix("-Ddevelocity.storage.directory="), "build-scan-data/upload-failure.log")
      assertTrue(failureLog.isFile)
      val up = SbtRun(build, server, storage, background, "compile")
      // Two links: the scan left pending by the failed run and this run's own.
      assertEquals(up.output, 2, SbtRun.scanLinks(server, up.output).size)
    } finally server.stop()
  }

  @Test def withoutServerUrlNothingIsPublishedWithoutTheTermsOfUse(): Unit = {
    val server = SbtRun.server()
    try {
      // Standard input is empty here, so the terms-of-use prompt never receives 'yes' and nothing
      // may be published.
      val result = SbtRun(SbtRun.copyOfExample(), server, SbtRun.ownStorage(), "-Dexample.server.url=", "compile")
      assertTrue(result.output, result.output.contains("You must answer 'yes' to publish a Build Scan"))
      assertFalse(result.output, result.output.contains("Publishing Build Scan"))
    } finally server.stop()
  }
}
