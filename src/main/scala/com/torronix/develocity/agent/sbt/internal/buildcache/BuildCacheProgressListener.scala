/*
 * Relays each progress notification from the build-operation listener onto the sbt message bus,
 * keeping the operation identifier so subscribers can match progress to its operation.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import com.torronix.develocity.agent.sbt.internal.listeners.{BuildCacheOperationProgress, SbtMessageBus}
import org.gradle.internal.operations.{BuildOperationListener, OperationIdentifier, OperationProgressEvent}

private class BuildCacheProgressListener(messageBus: SbtMessageBus) extends BuildOperationListener {

  override def progress(operationIdentifier: OperationIdentifier, progressEvent: OperationProgressEvent): Unit =
    messageBus.publish(BuildCacheOperationProgress(operationIdentifier, progressEvent))

}
