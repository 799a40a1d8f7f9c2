/*
 * Checks that ExceptionHandlingCacheController turns exceptions thrown by its delegate into
 * warnings on the context's logger, so that a failed load reads as a cache miss and a failed store
 * is only reported. It also checks what reaches the message bus: a successful load publishes one
 * BuildCacheHitMetadata built from the entry's origin, and an empty load publishes nothing. Each
 * case builds its own TestContexts and a stub delegate that calls back into functions the case
 * supplies, so the case decides the answer of every load and store.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.nio.file.Files
import java.time.Duration
import java.util.Optional

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCacheHitMetadata
import org.gradle.caching.BuildCacheKey
import org.gradle.caching.internal.CacheableEntity
import org.gradle.caching.internal.controller.BuildCacheController
import org.gradle.caching.internal.controller.service.BuildCacheLoadResult
import org.gradle.caching.internal.origin.OriginMetadata
import org.gradle.internal.hash.HashCode
import org.gradle.internal.snapshot.FileSystemSnapshot
import org.junit.Assert._
import org.junit.Test

class ExceptionHandlingCacheControllerTest {
  /**
   * The hash is written in hex because the hit case reads the published key back through
   * HashCode.fromBytes(...).toString and expects this same string.
   */
  private val key: BuildCacheKey = new BuildCacheKey { def getHashCode: String = "0a0b" }
  private val entity = new TreeOutputEntity("e", "e", Map.empty)

  /**
   * The functions are called anew on every load and store, not once, so a case can change what the
   * delegate answers between calls, as the hit case does with its var. The TestContexts is
   * returned alongside the controller so the case can read the warnings and messages it collected.
   */
  private def controller(loaded: () => Optional[BuildCacheLoadResult], stored: () => Unit) = {
    val test = new TestContexts(Files.createTempDirectory("ehcc").toFile, DevelocityConfiguration.default)
    val delegate = new BuildCacheController {
      def isEnabled: Boolean = true
      def load(key: BuildCacheKey, entity: CacheableEntity): Optional[BuildCacheLoadResult] = loaded()
      def store(key: BuildCacheKey, entity: CacheableEntity, snapshots: java.util.Map[String, FileSystemSnapshot], executionTime: Duration): Unit = stored()
      def close(): Unit = ()
    }
    (test, new ExceptionHandlingCacheController(test.context, delegate, new ExceptionHandler(test.logger)))
  }

  @Test def failuresAreWarnedAndAFailedLoadIsAMiss(): Unit = {
    // Both delegate calls throw, so the controller's load and its store each go through the
    // failure path.
    val (test, cache) = controller(() => throw new IllegalStateException("no answer"), () => throw new IllegalStateException("refused"))
    assertFalse(cache.load(key, entity).isPresent)
    cache.store(key, entity, new java.util.HashMap, Duration.ZERO)
    assertEquals(List("Could not load the build cache entry: no answer", "Could not store the build cache entry: refused"), test.warnings)
    // The messages are the failure text when this assertion fails; a failed load must not be
    // published as a hit.
    assertTrue(test.messages.toString, test.messages.isEmpty)
  }

  @Test def aHitPublishesTheEntrysOriginAndAMissNothing(): Unit = {
    // The delegate's load closure reads this var on each call, so setting it to empty below turns
    // the second load into a miss without building a new controller.
    var result = Optional.of(BuildCacheLoadResult(OriginMetadata(HashCode.fromString("0a0b"), "build-1", Duration.ofMillis(42))))
    val (test, cache) = controller(() => result, () => ())
    assertTrue(cache.load(key, entity).isPresent)
    result = Optional.empty()
    assertFalse(cache.load(key, entity).isPresent)
    // The pattern fails with a MatchError unless exactly one message, a BuildCacheHitMetadata, was
    // published, so the miss must have added nothing.
    val List(hit: BuildCacheHitMetadata) = test.messages.toList
    assertEquals(("0a0b", "build-1", 42L), (HashCode.fromBytes(hit.cacheKey).toString, hit.originBuildInvocationId, hit.originExecutionTimeMs))
    assertEquals(Nil, test.warnings)
  }
}
