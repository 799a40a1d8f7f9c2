// Stand-in for the outside build-cache API: loads cache entries into an entity's output trees and
// stores them from it.
package org.gradle.caching.internal.controller

import java.time.Duration
import java.util.Optional

import org.gradle.caching.BuildCacheKey
import org.gradle.caching.internal.CacheableEntity
import org.gradle.caching.internal.controller.service.BuildCacheLoadResult
import org.gradle.internal.snapshot.FileSystemSnapshot

trait BuildCacheController {
  def isEnabled: Boolean

  def load(key: BuildCacheKey, entity: CacheableEntity): Optional[BuildCacheLoadResult]

  def store(key: BuildCacheKey, entity: CacheableEntity, snapshots: java.util.Map[String, FileSystemSnapshot], executionTime: Duration): Unit

  def close(): Unit
}
