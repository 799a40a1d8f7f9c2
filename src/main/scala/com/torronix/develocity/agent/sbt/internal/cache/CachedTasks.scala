package com.torronix.develocity.agent.sbt.internal.cache

import java.io.File
import java.time.Duration

import scala.collection.JavaConverters._

import com.torronix.develocity.agent.sbt.api.experimental.hash.HashableTask
import com.torronix.develocity.agent.sbt.internal.buildcache.{BuildCache, CacheArtifacts, CacheLogging, MeasurementProvider, TreeOutputEntity}
import org.gradle.caching.BuildCacheKey
import sbt._
import sjsonnew.JsonFormat
import sjsonnew.support.scalajson.unsafe.{CompactPrinter, Converter, Parser}

/**
 * Runs a task through the build cache: on a hit its result and files come from the entry and the
 * task does not run; on a miss it runs and, if its result should be kept, the result is stored with
 * the files its measurement provider gives.
 */
object CachedTasks {

  val taskCacheKeyComponents: SettingKey[Seq[HashableTask[_]]] =
    SettingKey[Seq[HashableTask[_]]]("develocityTaskCacheKeyComponents", "Internal: the values that make up the task's build cache key.")
  val taskCacheKey: TaskKey[BuildCacheKey] = TaskKey[BuildCacheKey]("develocityTaskCacheKey", "Internal: the task's build cache key.")
  val inputTaskCacheKeyComponents: SettingKey[Seq[HashableTask.Input]] =
    SettingKey[Seq[HashableTask.Input]]("develocityInputTaskCacheKeyComponents", "Internal: the values that make up the input task's build cache key.")
  val inputTaskCacheKey: InputKey[(BuildCacheKey, String)] =
    InputKey[(BuildCacheKey, String)]("develocityInputTaskCacheKey", "Internal: the input task's build cache key, with the input it is for.")

  /** The kind of entry a cached task stores, and how its result is written into it. */
  final case class CacheOptions[T](identity: String, format: JsonFormat[T])

  private val resultName = "result"

  def isNonEmptyFile(file: File): Boolean = file.isFile && file.length > 0

  def cached[T](
    key: Def.Initialize[Task[BuildCacheKey]],
    task: Def.Initialize[Task[T]],
    elapsed: () => Duration,
    shouldStore: T => Boolean,
    artifacts: MeasurementProvider,
    restore: CacheArtifacts.Restored => Unit,
    options: CacheOptions[T]
  ): Def.Initialize[Task[T]] = Def.taskDyn {
    val cacheKey = key.value
    val log = Keys.streams.value.log
    val dir = Keys.streams.value.cacheDirectory / "develocity"
    BuildCache.controller match {
      case None => task
      case Some(controller) =>
        val resultFile = dir / resultName
        val restored = artifacts.directories.map(name => name -> dir / name).toMap
        val entity = new TreeOutputEntity(options.identity, options.identity, restored + (resultName -> resultFile))
        if (controller.load(cacheKey, entity).isPresent) {
          CacheLogging.instance.withLogger(log, _.log(s"Loaded the result of '${options.identity}' from the build cache (key $cacheKey)"))
          restore(CacheArtifacts.Restored(restored))
          val result = Converter.fromJsonUnsafe(Parser.parseUnsafe(IO.read(resultFile)))(options.format)
          Def.task(result)
        } else Def.taskDyn {
          val result = task.value
          if (!shouldStore(result)) Def.task(result)
          else Def.task {
            val parts = artifacts.measurementsTask.value.map(f => f.name -> f.file).toMap + (resultName -> resultFile)
            IO.write(resultFile, CompactPrinter(Converter.toJsonUnsafe(result)(options.format)))
            val entry = new TreeOutputEntity(options.identity, options.identity, parts)
            controller.store(cacheKey, entry, BuildCache.snapshotFiles(parts).asJava, elapsed())
            CacheLogging.instance.withLogger(log, _.log(s"Stored the result of '${options.identity}' in the build cache (key $cacheKey)"))
            result
          }
        }
    }
  }

  /** The input task form: the key is computed for the input given, and the task run with that same input. */
  def cached[T](
    key: Def.Initialize[InputTask[(BuildCacheKey, String)]],
    task: Def.Initialize[InputTask[T]],
    elapsed: () => Duration,
    shouldStore: T => Boolean,
    artifacts: MeasurementProvider,
    restore: Def.Initialize[Task[CacheArtifacts.Restored => Unit]],
    options: CacheOptions[T]
  ): Def.Initialize[InputTask[T]] =
    InputTask.createDyn(Def.toIParser(key))(Def.task { (keyTask: Task[(BuildCacheKey, String)]) =>
      Def.taskDyn {
        val (cacheKey, input) = Def.valueStrict(keyTask).value
        cached(Def.task(cacheKey), task.toTask(input), elapsed, shouldStore, artifacts, restore.value, options)
      }
    })
}
