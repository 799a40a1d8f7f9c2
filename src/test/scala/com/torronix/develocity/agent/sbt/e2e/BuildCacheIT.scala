package com.torronix.develocity.agent.sbt.e2e

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.junit.Assert._
import org.junit.{AfterClass, Test}

/**
 * Two copies of the example build against one server stand-in that wants credentials (cache) and
 * an access key (check-in). The first compiles, cleans and compiles again, then adds a source; the
 * second, fresh copy loads from the remote cache what the first stored, with edge discovery.
 */
object BuildCacheIT {
  private lazy val server = SbtRun.server(Some(("user", "secret")), Some("key-1"))

  private val credentials = "buildCache = c.buildCache.copy(remote = c.buildCache.remote.copy(server = c.buildCache.remote.server.copy(" +
    "usernameAndPassword = Some(com.torronix.develocity.agent.sbt.api.configuration.RemoteBuildCache.UsernameAndPassword"

  lazy val first: SbtRun.Result = {
    val build = SbtRun.copyOfExample()
    write(new File(build, "extra/Extra.scala"), "package example\n\nobject Extra { def twice(n: String): String = Greeter.greet(n) * 2 }\n")
    SbtRun(build, server, "-Ddevelocity.internal.cache.verbose=true",
      "-Ddevelocity.cache.local.directory=" + new File(build, "local-cache"),
      "-Ddevelocity.cache.remote.enabled=true", "-Ddevelocity.cache.remote.storeEnabled=true",
      "-Ddevelocity.cache.remote.username=user", "-Ddevelocity.cache.remote.password=secret",
      "compile", "clean", "compile", "set Compile / unmanagedSourceDirectories += baseDirectory.value / \"extra\"", "compile")
  }

  lazy val second: SbtRun.Result = {
    first
    val build = SbtRun.copyOfExample()
    // a wrong access key first, so that the check-in fails; the right one is set later
    write(new File(build, "develocity.sbt"), "ThisBuild / develocityConfiguration ~= (c => c.copy(" +
      "server = c.server.copy(accessKey = Some(\"key-2\"), edgeDiscovery = true), " + credentials + "(\"user\", \"secret\")))))))\n")
    SbtRun(build, server, "-Ddevelocity.cache.local.enabled=false", "-Ddevelocity.cache.remote.enabled=true", "compile",
      "set ThisBuild / develocityConfiguration := { val c = (ThisBuild / develocityConfiguration).value; c.copy(" +
        "server = c.server.copy(accessKey = Some(\"key-1\")), " + credentials + "(\"user\", \"wrong\")))))) }",
      "clean", "compile")
  }

  private def write(file: File, text: String): Unit = {
    file.getParentFile.mkdirs()
    Files.write(file.toPath, text.getBytes(UTF_8))
  }

  def scan(result: SbtRun.Result): String = {
    assertEquals(result.output, 0, result.exitCode)
    val links = SbtRun.scanLinks(server, result.output)
    assertEquals(result.output, 1, links.size)
    SbtRun.fetch(links.head)
  }

  def count(text: String, part: String): Int = text.sliding(part.length).count(_ == part)

  @AfterClass def stopServer(): Unit = server.stop()
}

class BuildCacheIT {
  import BuildCacheIT._

  @Test def compileAfterCleanIsRestoredFromTheLocalCacheAndStaysIncremental(): Unit = {
    val events = scan(first)
    val out = first.output
    assertTrue(out, out.contains("Using the build cache with the following configuration:"))
    assertTrue(out, out.contains("Computing cache key 'root / Compile / compile' (6 components):"))
    assertTrue(out, out.contains("Hashing 'dependencyClasspath' produced"))
    assertTrue(out, out.contains("Build cache hit for 'root / Compile / compile'"))
    // the first compile and the added source only: no compile after the restore, nor a full one after it
    assertEquals(out, 2, count(out, "compiling 1 Scala source"))
    assertFalse(out, out.contains("Scala sources"))
    // once at the first task, and once more when `set` configures the cache again
    assertEquals(events, 2, count(events, "SbtBuildCacheConfiguration_1_0{"))
    assertTrue(events, events.matches("(?s).*SbtBuildCacheLocalLoadFinished_1_0\\{id=\\d+, hit=true.*"))
    assertTrue(events, events.contains("SbtBuildCacheHitMetadata_1_0{"))
    assertTrue(events, events.matches("(?s).*SbtBuildCacheRemoteStoreFinished_1_0\\{id=\\d+, stored=true.*"))
  }

  @Test def aFreshCopyLoadsFromTheRemoteCacheAndWrongCredentialsAreWarned(): Unit = {
    val events = scan(second)
    val out = second.output
    assertTrue(events, events.matches("(?s).*SbtBuildCacheRemoteLoadFinished_1_0\\{id=\\d+, hit=true.*"))
    assertTrue(out, out.contains("authentication: access key, and username and password"))
    // compiled once only: after the wrong credentials
    assertEquals(out, 1, count(out, "compiling 1 Scala source"))
    assertTrue(out, out.matches("(?s).*\\[warn\\] Could not load the build cache entry: .*status 401.*compiling 1 Scala source.*"))
  }

  @Test def edgeDiscoveryChoosesTheEdgeAndWarnsWhenTheCheckInFails(): Unit = {
    val events = scan(second)
    val out = second.output
    assertTrue(out, out.matches("(?s).*\\[warn\\] Edge discovery at .* failed.*location: unknown.*location: 127\\.0\\.0\\.1.*"))
    assertTrue(out, out.contains(s"url: ${server.url}/cache/"))
    assertTrue(events, events.contains(s"SbtBuildAgentCheckInFinished_1_0{edge=SbtEdge_1_0(edge-${server.port}"))
    assertTrue(events, events.matches("(?s).*SbtBuildAgentCheckInFinished_1_0\\{edge=null, failureId=\\d+.*"))
  }
}
