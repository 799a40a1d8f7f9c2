/*
 * Replaces compile in Compile and Test with a version that consults the build cache whenever a
 * controller is configured. cachedCompile picks between the plain and cached paths. loadOrStore
 * builds the key from six hashed components, tries to load the artifacts, and then always runs the
 * original compile. After a miss it records the compiler options and stores the artifacts.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Duration

import com.torronix.develocity.agent.sbt.DevelocityPlugin.autoImport.develocityCacheEntryVersion
import com.torronix.develocity.agent.sbt.api.experimental.hash.{HashableTask, HashableValue}
import com.torronix.develocity.agent.sbt.internal.TaskScopeNames.keyDisplayName
import com.torronix.develocity.agent.sbt.internal.buildcache.CacheArtifacts.CompilationCacheArtifacts
import com.torronix.develocity.agent.sbt.internal.buildcache.SbtBuildCacheKeys.SbtBuildCacheKey
import com.torronix.develocity.agent.sbt.internal.cache.ScoverageOptions
import org.gradle.caching.internal.controller.BuildCacheController
import sbt.Keys._
import sbt._
import xsbti.compile.CompileAnalysis

import scala.collection.JavaConverters._

/**
 * `compile` loads its outputs from the build cache before zinc runs, so that zinc finds them up to
 * date, and stores them after a miss. The key hashes the compile inputs in a fixed order.
 */
object CompileCaching {

  /**
   * compile := reuses the previous compile definition through taskValue inside cachedCompile, and
   * the entry version set here is one of the hashed key components.
   */
  def settings: Seq[Setting[_]] = Seq(Compile, Test).flatMap(inConfig(_)(Seq(
    compile / develocityCacheEntryVersion := 1,
    compile := cachedCompile.value
  )))

  /**
   * toString gives the component's fixed name instead of describing the underlying task.
   */
  private final case class Component(name: String, toHashableValueTask: Task[HashableValue]) extends HashableTask[HashableValue] {
    override def toString: String = name
  }

  private val cacheKey: Def.Initialize[Task[SbtBuildCacheKey]] = Def.settingDyn {
    val base = (ThisBuild / baseDirectory).value
    val version = (compile / develocityCacheEntryVersion).value
    CacheKeyTasks.computeCacheKey(Seq(
      Component("sources", sources.taskValue.map(contents(base))),
      Component("dependencyClasspath", dependencyClasspath.taskValue.map(cp => contents(base)(cp.files))),
      Component("scalacOptions", scalacOptions.taskValue.map(HashableValue.of)),
      Component("javacOptions", javacOptions.taskValue.map(HashableValue.of)),
      Component("scalaVersion", task(HashableValue.of(scalaVersion.value))),
      Component("develocityCacheEntryVersion", task[HashableValue](_.putInt(version)))
    ))
  }

  /** Files by their path under the build (only the name outside it) and content; directories by their files. */
  private def contents(base: File)(files: Seq[File]): HashableValue = hasher =>
    // Sorting by path keeps the hash independent of listing order. For example, with base /b the
    // file /b/src/A.scala puts "src/A.scala" and then its bytes, while /ivy/x.jar, outside the
    // base, puts only "x.jar".
    for (root <- files; f <- (PathFinder(root) ** AllPassFilter).get.filter(_.isFile).sortBy(_.getPath)) {
      hasher.putString(IO.relativize(base, f).getOrElse(f.getName), UTF_8)
      hasher.putBytes(IO.readBytes(f))
    }

  private val cacheArtifacts: Def.Initialize[Task[CompilationCacheArtifacts]] = Def.task {
    val dir = crossTarget.value / "develocity"
    // Defaults.prefix yields "" for compile and "test-" for test, e.g. scalac-options versus
    // test-scalac-options.
    val prefix = Defaults.prefix(configuration.value.name)
    // Uses the coverage data directory named in scalacOptions when ScoverageOptions finds one,
    // else crossTarget/scoverage-data.
    val scoverageDir = ScoverageOptions.dataDir(scalacOptions.value).getOrElse(crossTarget.value / "scoverage-data")
    CompilationCacheArtifacts(classDirectory.value, compileAnalysisFile.value, dir / s"${prefix}scalac-options",
      dir / s"${prefix}javac-options", semanticdbTargetRoot.value, scoverageDir / "scoverage.coverage")
  }

  private val cachedCompile: Def.Initialize[Task[CompileAnalysis]] = Def.taskDyn {
    // Inside compile's own definition, taskValue refers to the earlier compile, so this is the
    // real compiler run.
    val uncached = compile.taskValue
    // The controller is read when the task runs, so the cache from the latest load applies; with
    // no controller, compile runs unchanged.
    BuildCache.controller match {
      case Some(controller) => loadOrStore(controller, uncached)
      case None => Def.valueStrict(uncached)
    }
  }

  private def loadOrStore(controller: BuildCacheController, uncached: Task[CompileAnalysis]) = Def.taskDyn {
    val key = cacheKey.value
    val artifacts = cacheArtifacts.value
    val (scalac, javac) = (scalacOptions.value, javacOptions.value)
    val log = streams.value.log
    val name = keyDisplayName(resolvedScoped.value)
    val entity = artifacts.toCacheEntry
    // Taken before the lookup, so the stored duration covers the load attempt, the compile and the
    // option writes.
    val start = System.nanoTime
    val hit = controller.load(key, entity).isPresent
    CacheLogging.instance.withLogger(log, _.log(s"Build cache ${if (hit) "hit" else "miss"} for '$name' (key '$key')"))
    // The original compile runs on a hit and on a miss alike; only a miss stores, and only after
    // compile has produced fresh outputs.
    Def.valueStrict(uncached.map { analysis =>
      if (!hit) {
        // The option files are among the artifacts' outputs, so they must be written before the
        // entry is stored.
        IO.writeLines(artifacts.scalacOptions, scalac)
        IO.writeLines(artifacts.javacOptions, javac)
        controller.store(key, entity, artifacts.toSnapshots.asJava, Duration.ofNanos(System.nanoTime - start))
      }
      analysis
    })
  }
}
