/*
 * Turns build-operation execution callbacks into events on the sbt message bus: start, progress
 * and stop each publish one event carrying the callback's arguments. Subscribers on the bus can
 * then follow each cache operation from start to finish.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import com.torronix.develocity.agent.sbt.internal.listeners.{BuildCacheOperationExecutionFinished, BuildCacheOperationExecutionProgress, BuildCacheOperationExecutionStarted, SbtMessageBus}
import org.gradle.internal.operations.{BuildOperationDescriptor, BuildOperationState}
import org.gradle.internal.operations.DefaultBuildOperationRunner.{BuildOperationExecutionListener, ReadableBuildOperationContext}

private class BuildCacheExecutionListener(messageBus: SbtMessageBus) extends BuildOperationExecutionListener {
  override def start(descriptor: BuildOperationDescriptor, operationState: BuildOperationState): Unit =
    messageBus.publish(BuildCacheOperationExecutionStarted(descriptor, operationState))

  override def progress(descriptor: BuildOperationDescriptor, status: String): Unit =
    // Progress events carry None in their third field; only the descriptor and status string from
    // this callback are passed on.
    messageBus.publish(BuildCacheOperationExecutionProgress(descriptor, status, None))

  override def stop(
    descriptor: BuildOperationDescriptor,
    operationState: BuildOperationState,
    parent: BuildOperationState,
    context: ReadableBuildOperationContext
  ): Unit = messageBus.publish(BuildCacheOperationExecutionFinished(descriptor, operationState, parent, context))

  /**
   * Close publishes nothing, so subscribers never get a separate close event after the finished
   * one.
   */
  override def close(descriptor: BuildOperationDescriptor, operationState: BuildOperationState): Unit = {}
}
