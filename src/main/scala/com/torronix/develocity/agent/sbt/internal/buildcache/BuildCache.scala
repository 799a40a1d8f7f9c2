package com.torronix.develocity.agent.sbt.internal.buildcache

import java.io.File

import com.google.common.hash.{HashFunction, Hashing}
import org.gradle.internal.snapshot.FileSystemSnapshot
import sbt.SettingKey

/** What the build cache parts share: the hash function of cache keys, and file snapshots. */
object BuildCache {

  object HashFunctionKey {
    val instance: SettingKey[HashFunction] = SettingKey[HashFunction]("develocityCacheKeyHashFunction", "Internal: the hash function of build cache keys.")

    val default: HashFunction = Hashing.sha256()
  }

  def snapshotFiles(files: Map[String, File]): Map[String, FileSystemSnapshot] =
    files.map { case (name, file) => name -> FileSystemSnapshot.of(file) }
}
