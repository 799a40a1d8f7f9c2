/*
 * Evaluates CacheKeyTasks.computeCacheKey with sbt's task engine over a minimal settings map
 * holding the keys it reads, and checks that the key equals a SHA-256 of all the components' ints
 * in order.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.nio.file.Files

import com.google.common.hash.Hashing
import com.torronix.develocity.agent.sbt.api.experimental.hash.{HashableTask, HashableValue}
import org.junit.Assert._
import org.junit.Test
import sbt._
import sbt.gradle.develocity.{LoggerContextAccess, TaskRunner}
import sbt.internal.util.Settings
import sbt.std.{FullInstance, Streams}

/** Runs the key task with sbt's engine, the keys it reads set in the scope it reads them from. */
class CacheKeyTasksTest {
  private val dir = Files.createTempDirectory("cache-key").toFile
  private val streams = Streams[ScopedKey[_]](_ => dir, _.toString, (_, _) => LoggerContextAccess.loggerContext.logger("cache-key-test", None, None))

  /**
   * lazy so that settingsData can hold this same settings map; every key the key task reads is set
   * at ThisScope.
   */
  private lazy val settings: Settings[Scope] = Def.empty(Seq(_))
    .set(Scope.ThisScope, Keys.streams.key, task[Keys.TaskStreams](streams(Keys.compile.scopedKey)))
    .set(Scope.ThisScope, Keys.resolvedScoped.key, Keys.compile.scopedKey)
    .set(Scope.ThisScope, BuildCache.HashFunctionKey.instance.key, BuildCache.HashFunctionKey.default)
    .set(Scope.ThisScope, FullInstance.settingsData.key, task(settings))

  /**
   * A component whose hashable value puts each given int into the hasher in order.
   */
  private def component(values: Int*): HashableTask[_] = new HashableTask[Int] {
    def toHashableValueTask: Task[HashableValue] = task[HashableValue](hasher => values.foreach(hasher.putInt))
  }

  /**
   * right.get throws if the task failed, failing the test with the task's error.
   */
  private def key(components: HashableTask[_]*): String =
    TaskRunner.run(CacheKeyTasks.computeCacheKey(components).evaluate(settings)).toEither.right.get.toString

  @Test def theKeyHashesEachComponentsValueInTheirOrder(): Unit = {
    // Components (1, 2) and (3) hash like one hasher fed 1, 2, 3, so boundaries between components
    // add nothing; swapping the order changes the key.
    assertEquals(Hashing.sha256().newHasher().putInt(1).putInt(2).putInt(3).hash().toString, key(component(1, 2), component(3)))
    assertNotEquals(key(component(1), component(2)), key(component(2), component(1)))
  }
}
