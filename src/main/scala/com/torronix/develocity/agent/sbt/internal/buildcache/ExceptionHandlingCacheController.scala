/*
 * Wraps a BuildCacheController so that non-fatal failures in load or store go to the
 * ExceptionHandler, tagged with the operation kind, instead of propagating. A failed load is
 * reported as an empty result, the same as a miss. A successful load also publishes the hit's
 * origin metadata on the plugin context's message bus. Enabled state and close go straight to the
 * delegate.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import com.torronix.develocity.agent.sbt.internal.SbtPluginContext
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCacheHitMetadata
import org.gradle.caching.internal.origin.OriginMetadata
import org.gradle.caching.internal.controller.BuildCacheController
import org.gradle.caching.internal.controller.service.BuildCacheLoadResult
import org.gradle.caching.internal.CacheableEntity
import org.gradle.caching.BuildCacheKey
import org.gradle.internal.snapshot.FileSystemSnapshot

import java.time.Duration
import java.util.Optional
import scala.util.control.NonFatal

class ExceptionHandlingCacheController(
    context: SbtPluginContext,
    delegate: BuildCacheController,
    exceptionHandler: ExceptionHandler
) extends BuildCacheController {

  override def isEnabled: Boolean = delegate.isEnabled

  override def load(cacheKey: BuildCacheKey, cacheableEntity: CacheableEntity): Optional[BuildCacheLoadResult] = {
    try {
      val result = delegate.load(cacheKey, cacheableEntity)
      // Only a present result counts as a hit. Publishing runs inside the try, so an exception
      // thrown while publishing also ends as an empty result.
      result.ifPresent(r => publishHitMetadata(r.getOriginMetadata))
      result
    } catch {
      // NonFatal lets fatal throwables such as VirtualMachineError or InterruptedException
      // propagate uncaught.
      case NonFatal(e) =>
        exceptionHandler.handleException(Load, e)
        Optional.empty[BuildCacheLoadResult]()
    }
  }

  override def store(
      cacheKey: BuildCacheKey,
      entity: CacheableEntity,
      snapshots: java.util.Map[String, FileSystemSnapshot],
      executionTime: Duration
  ): Unit = {
    try {
      delegate.store(
        cacheKey,
        entity,
        snapshots,
        executionTime
      )
    } catch {
      case NonFatal(e) =>
        exceptionHandler.handleException(StoreMode, e)
    }
  }

  override def close(): Unit = {
    // Not guarded: exceptions from closing the delegate reach the caller.
    delegate.close()
  }

  /**
   * Sends the stored entry's key bytes, the invocation id recorded with it and its execution time
   * in milliseconds.
   */
  private def publishHitMetadata(metadata: OriginMetadata): Unit = {
    context.getMessageBus.publish(
      BuildCacheHitMetadata(
        metadata.getBuildCacheKey.toByteArray,
        metadata.getBuildInvocationId,
        metadata.getExecutionTime.toMillis
      )
    )
  }
}
