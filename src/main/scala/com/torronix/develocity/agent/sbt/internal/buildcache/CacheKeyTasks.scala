/*
 * Builds an sbt task that computes a build cache key for the current task from a list of hashable
 * input tasks. The outer applicative combines the task streams, the resolved scoped key and the
 * configured hash function, and flatten then runs the inner task. That inner task joins all input
 * tasks and feeds their values, in order, into one hasher. It wraps the digest as a Gradle
 * HashCode inside SbtBuildCacheKey. Each component is also hashed on its own, only so it can be
 * logged.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import com.torronix.develocity.agent.sbt.api.experimental.hash.{HashableTask, HashableValue}
import com.torronix.develocity.agent.sbt.internal.TaskScopeNames
import com.torronix.develocity.agent.sbt.internal.buildcache.BuildCache.HashFunctionKey
import com.torronix.develocity.agent.sbt.internal.buildcache.SbtBuildCacheKeys.SbtBuildCacheKey
import com.google.common.hash.{HashCode, HashFunction}
import sbt.Def.{toITask, valueStrict}
import sbt.Keys.{resolvedScoped, streams}
import sbt.{Def, ScopedKey, Task, joinTasks, singleInputTask}
import sbt.std.FullInstance.{app, flatten}
import sbt.std.TaskStreams
import sbt.internal.util.AList

object CacheKeyTasks {

  def computeCacheKey(tasks: Seq[HashableTask[_]]): Def.Initialize[Task[SbtBuildCacheKey]] = flatten(
    app[AList.T3K[TaskStreams[ScopedKey[_]], ScopedKey[_], HashFunction]#l, Def.Initialize[Task[SbtBuildCacheKey]]](
      (streams, toITask(resolvedScoped), toITask(HashFunctionKey.instance)),
      { case (streams, currentTask, hashFunction) =>
        val logger = streams.log
        valueStrict {
          // Joined results keep the order of tasks, which lets zip pair each value with its task.
          // It also makes the key depend on the order of the inputs.
          singleInputTask(joinTasks(tasks.map(_.toHashableValueTask)).join).map { (results: Seq[HashableValue]) =>
            def hashValue(hasher: CacheKeyHasher, x: HashableValue): Unit = {
              x.hash(hasher)
            }

            def hashTaskValue(cacheLogger: BuildLogger, x: (HashableValue, HashableTask[_])): Unit = {
              x match {
                case (value, task) =>
                  // A fresh hasher for each component, separate from the key hasher, so the
                  // per-component hash in the log matches what that value alone produces.
                  val hasher = HasherFactory.wrap(hashFunction.newHasher())
                  value.hash(hasher)
                  cacheLogger.log(s"Hashing '${task}' produced '${hasher.toHashCode}'")
              }
            }

            def logCacheKeyComponents(formattedCurrent: String)(cacheLogger: BuildLogger): Unit = {
              cacheLogger.log(s"Computing cache key '${formattedCurrent}' (${results.length} components):")
              results.zip(tasks).foreach(hashTaskValue(cacheLogger, _))
            }

            def logComputedKey(formattedCurrent: String, key: HashCode)(cacheLogger: BuildLogger): Unit = {
              cacheLogger.log(s"Computed cache key '${formattedCurrent}': '${key}'")
            }

            val formattedCurrent = TaskScopeNames.keyDisplayName(currentTask)
            val key = {
              val hasher = HasherFactory.wrap(hashFunction.newHasher())
              // This runs before the key hasher is fed: when the logger invokes the function, each
              // value's hash method is called once for logging and once more for the key.
              CacheLogging.instance.withLogger(logger, logCacheKeyComponents(formattedCurrent))
              results.foreach(hashValue(hasher, _))
              hasher.toHashCode
            }
            CacheLogging.instance.withLogger(logger, logComputedKey(formattedCurrent, key))
            // The Guava digest bytes are converted into Gradle's HashCode type, which the sbt
            // cache key wraps.
            SbtBuildCacheKey(org.gradle.internal.hash.HashCode.fromBytes(key.asBytes))
          }
        }
      }
    )(AList.tuple3)
  )
}
