/*
 * Names the six files of one compilation and hands the same name-to-file map both to the cache
 * entry built by toCacheEntry and to BuildCache.snapshotFiles, so entries and snapshots share
 * keys; Restored reads restored files back by those keys.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import org.gradle.internal.snapshot.FileSystemSnapshot

import java.io.File


object CacheArtifacts {

  case class CompilationCacheArtifacts(
    compilationProducts: File,
    compileAnalysis: File,
    scalacOptions: File,
    javacOptions: File,
    semanticdbResources: File,
    scoverageInstrumentationFile: File
  ) {

    /**
     * Renaming a key changes the name used by both the entry and the snapshots.
     */
    private val artifactsByName = Map(
      "compilation-products" -> compilationProducts,
      "compile-analysis" -> compileAnalysis,
      "scalac-options" -> scalacOptions,
      "javac-options" -> javacOptions,
      "semanticdb-resources" -> semanticdbResources,
      "scoverage-instrumentation-file" -> scoverageInstrumentationFile
    )

    def toCacheEntry: TreeOutputEntity = {
      new TreeOutputEntity("cached-compilation", "cached-compilation", artifactsByName)
    }

    def toSnapshots: Map[String, FileSystemSnapshot] = {
      BuildCache.snapshotFiles(artifactsByName)
    }

  }

  /** The files a cache hit restored, by their names in the entry. */
  case class Restored(byName: Map[String, File]) {
    /**
     * An absent name gives an empty Seq, never an exception; a present one gives exactly one file.
     */
    def files(name: String): Seq[File] = byName.get(name).toSeq
  }

}
