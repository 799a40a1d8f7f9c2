/*
 * Runs BuildCacheConfigurer and BuildCache against a ServerStandIn or a listening socket that
 * never answers, and checks the chosen remote address and location, check-in messages and
 * warnings, and the logged configuration text. Each configure call gets fresh TestContexts, whose
 * messages, warnings and logged lines are read back afterwards.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.io.File
import java.net.{InetAddress, ServerSocket, URL}
import java.nio.file.Files

import com.torronix.develocity.agent.sbt.api.configuration.{DevelocityConfiguration, LocalBuildCache, RemoteBuildCache, Server, BuildCache => CacheSettings}
import com.torronix.develocity.agent.sbt.internal.buildcache.config.{BuildCacheConfig, BuildCacheConfigurer}
import com.torronix.develocity.agent.sbt.internal.listeners.DevelocityCheckInFinished
import com.torronix.stubs.server.ServerStandIn
import org.junit.Assert._
import org.junit.Test
import sbt.util.Level

class BuildCacheConfigurerTest {
  // read once, when the configurer is first used
  sys.props("develocity.edge.selection.timeout") = "PT1S"
  /**
   * One temp directory used as plugin storage and as every server's directory.
   */
  private val storage = Files.createTempDirectory("configurer").toFile

  /**
   * Turns on edgeDiscovery and the remote cache; cacheUrl, when given, is an explicit cache
   * address that must win over the check-in's choice.
   */
  private def configuration(server: String, accessKey: Option[String], cacheUrl: Option[String] = None): DevelocityConfiguration =
    DevelocityConfiguration(
      server = Server(url = Some(new URL(server)), accessKey = accessKey, edgeDiscovery = true),
      buildCache = CacheSettings(remote = RemoteBuildCache(enabled = true, server = RemoteBuildCache.Server(url = cacheUrl.map(new URL(_))))))

  /**
   * Fresh TestContexts per call, so the messages and warnings seen belong only to this configure
   * call.
   */
  private def configure(config: DevelocityConfiguration): (TestContexts, BuildCacheConfig) = {
    val test = new TestContexts(storage, config)
    (test, BuildCacheConfigurer.configure(test.context, test.logger))
  }

  /**
   * Reduces the chosen remote to its URI text and location, or None when there are no remote
   * details.
   */
  private def remote(config: BuildCacheConfig): Option[(String, Option[String])] =
    config.remote.details.map(d => (d.address.uri.toString, d.location))

  /**
   * Keeps only DevelocityCheckInFinished results: Right holds the a field of a successful result,
   * Left an optional error.
   */
  private def checkIns(test: TestContexts): List[Either[Option[Throwable], String]] =
    test.messages.toList.collect { case DevelocityCheckInFinished(result) => result.map(_.a) }

  @Test def theCheckInChoosesTheRemoteCacheUnlessACacheUrlIsConfigured(): Unit = {
    val server = ServerStandIn.start(0, storage, None, Some("key-1"))
    try {
      val (edge, chosen) = configure(configuration(server.url, Some("key-1")))
      assertEquals(Some((server.url + "/cache/", Some("127.0.0.1"))), remote(chosen))
      assertEquals(List(Right(s"edge-${server.port}")), checkIns(edge))
      assertEquals(Nil, edge.warnings)

      val (configured, own) = configure(configuration(server.url, Some("key-1"), Some("http://user:pw@127.0.0.1:9/own")))
      assertEquals(Some(("http://127.0.0.1:9/own/", None)), remote(own))
      assertEquals(List("A build cache server address was configured overriding the result of Edge discovery."), configured.warnings)
    } finally server.stop()
  }

  /**
   * key-2 does not match the server's key-1, so the check-in fails with 401; the remote falls back
   * to the server's /cache/ path with no location, and exactly one failed check-in is recorded.
   */
  @Test def aFailingOrSilentServerIsWarnedAndTheConfiguredUrlIsUsed(): Unit = {
    val server = ServerStandIn.start(0, storage, None, Some("key-1"))
    try {
      val (refused, fallback) = configure(configuration(server.url, Some("key-2")))
      assertEquals(Some((server.url + "/cache/", None)), remote(fallback))
      assertTrue(refused.warnings.toString, refused.warnings.exists(_.contains("401")))
      assertTrue(checkIns(refused).toString, checkIns(refused).forall(_.isLeft) && checkIns(refused).size == 1)
    } finally server.stop()

    // Bound and listening but never read from, so requests get no answer; with the one-second
    // timeout set above, discovery times out and the configured URL is used.
    val silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress)
    try {
      val (timedOut, own) = configure(configuration(s"http://127.0.0.1:${silent.getLocalPort}", Some("key-1"), Some("http://127.0.0.1:9/own/")))
      assertEquals(Some(("http://127.0.0.1:9/own/", None)), remote(own))
      assertTrue(timedOut.warnings.toString, timedOut.warnings.exists(_.startsWith("Develocity Edge Discovery timed out after")))
    } finally silent.close()
  }

  /**
   * Joins the Info lines to compare the whole text. With both an access key and a username and
   * password, the text says the latter wins; unset remote options show as false and local cleanup
   * as 7 days every 1 day.
   */
  @Test def theConfigurationTextNamesEachCacheAndItsSettings(): Unit = {
    val local = new File(storage, "local")
    val both = DevelocityConfiguration(
      server = Server(url = Some(new URL("http://127.0.0.1:9")), accessKey = Some("key-1")),
      buildCache = CacheSettings(LocalBuildCache(enabled = true, directory = Some(local)),
        RemoteBuildCache(enabled = true, server = RemoteBuildCache.Server(usernameAndPassword = Some(RemoteBuildCache.UsernameAndPassword("u", "p"))))))
    def text(config: DevelocityConfiguration): String = {
      val test = new TestContexts(storage, config)
      BuildCache.configure(test.context, test.logger)
      test.logged.collect { case (Level.Info, m) => m }.mkString
    }
    assertEquals(
      s"""Using the build cache with the following configuration:
         |  Local build cache: enabled
         |      storeEnabled: true
         |      directory: ${local.getCanonicalFile}
         |      cleanup: enabled
         |          retention: 7 days
         |          interval: 1 day
         |  Remote build cache: enabled
         |      url: http://127.0.0.1:9/cache/
         |      location: unknown
         |      authentication: access key, and username and password. Username and password takes precedence.
         |      storeEnabled: false
         |      allowUntrustedServer: false
         |      allowInsecureProtocol: false
         |      useExpectContinue: false
         |""".stripMargin, text(both))
    // The default RemoteBuildCache is disabled, so the text ends with the disabled note.
    val localOnly = both.copy(buildCache = both.buildCache.copy(remote = RemoteBuildCache()))
    assertTrue(text(localOnly), text(localOnly).endsWith("  Remote build cache: disabled\n      Disabled in the configuration\n"))
    // The default configuration enables no cache and logs this single line.
    assertEquals("Build caches are not configured or enabled", text(DevelocityConfiguration.default))
  }
}
