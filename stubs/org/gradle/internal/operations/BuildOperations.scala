// Stand-in for the outside build-operation API: an operation's id, descriptor and state, its progress
// events and the listener that receives them.
package org.gradle.internal.operations

final case class OperationIdentifier(getId: Long)

/** `getDetails` is the operation type's Details object. */
final case class BuildOperationDescriptor(getId: OperationIdentifier, getDetails: AnyRef)

final class BuildOperationState(val descriptor: BuildOperationDescriptor, val startTime: Long)

final case class OperationProgressEvent(time: Long, getDetails: AnyRef)

trait BuildOperationListener {
  def progress(operationIdentifier: OperationIdentifier, progressEvent: OperationProgressEvent): Unit
}
