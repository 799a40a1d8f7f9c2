// Stand-in for the outside build-operation API: runs an operation on the calling thread, telling the
// execution listeners start, stop (with the failure or result) and close, and sending the body's
// progress details to the progress listeners in between.
package org.gradle.internal.operations

import java.util.concurrent.atomic.AtomicLong

import DefaultBuildOperationRunner._

class DefaultBuildOperationRunner(executionListeners: Seq[BuildOperationExecutionListener], progressListeners: Seq[BuildOperationListener]) {

  /** Runs `body` as a new top-level operation (no parent) and returns its value. */
  def call[T](details: AnyRef)(body: RunningOperation => T): T = {
    val descriptor = BuildOperationDescriptor(OperationIdentifier(nextId.incrementAndGet()), details)
    val state = new BuildOperationState(descriptor, System.currentTimeMillis)
    val operation = new RunningOperation(descriptor.getId, progressListeners)
    executionListeners.foreach(_.start(descriptor, state))
    try body(operation)
    catch { case e: Throwable => operation.failure = e; throw e }
    finally {
      executionListeners.foreach(_.stop(descriptor, state, null, operation))
      executionListeners.foreach(_.close(descriptor, state))
    }
  }
}

object DefaultBuildOperationRunner {
  private val nextId = new AtomicLong

  trait BuildOperationExecutionListener {
    def start(descriptor: BuildOperationDescriptor, operationState: BuildOperationState): Unit
    def progress(descriptor: BuildOperationDescriptor, status: String): Unit
    def stop(descriptor: BuildOperationDescriptor, operationState: BuildOperationState, parent: BuildOperationState, context: ReadableBuildOperationContext): Unit
    def close(descriptor: BuildOperationDescriptor, operationState: BuildOperationState): Unit
  }

  /** The failure (null if none) or else the Result object the operation set. */
  trait ReadableBuildOperationContext {
    def getFailure: Throwable
    def getResult: AnyRef
  }

  final class RunningOperation private[DefaultBuildOperationRunner] (id: OperationIdentifier, listeners: Seq[BuildOperationListener])
      extends ReadableBuildOperationContext {
    private[DefaultBuildOperationRunner] var failure: Throwable = null
    private var result: AnyRef = null

    def getFailure: Throwable = failure
    def getResult: AnyRef = result
    def setResult(r: AnyRef): Unit = result = r

    def progress(details: AnyRef): Unit = {
      val event = OperationProgressEvent(System.currentTimeMillis, details)
      listeners.foreach(_.progress(id, event))
    }
  }
}
