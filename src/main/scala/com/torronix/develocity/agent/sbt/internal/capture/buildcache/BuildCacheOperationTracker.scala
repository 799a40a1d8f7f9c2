/*
 * Turns build cache operation callbacks from worker actors into build scan events sent to an
 * EventSink, using one handler object for each operation of six kinds: pack, unpack, local load,
 * local store, remote load and remote store. onExecutionStarted resolves the worker's task to a
 * scoped key and a task id, builds the matching handler from the operation details, records it in
 * a map keyed by operation identifier, and emits a started event. Progress callbacks are routed to
 * the handler by that identifier, and remote handlers cache keys, rejection data or failure ids
 * from them. onExecutionFinished removes the handler and emits its finished event from either the
 * failure or the result. Operations that cannot be tied to a known task, or whose details are of
 * any other type, are ignored throughout.
 */
package com.torronix.develocity.agent.sbt.internal.capture.buildcache

import com.torronix.develocity.agent.sbt.internal.listeners.BuildCacheOperationExecutionStarted
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCacheOperationProgress
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCacheOperationExecutionProgress
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCacheOperationExecutionFinished
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCacheOperationStarted
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCacheOperationFinished
import com.torronix.develocity.agent.sbt.internal.listeners.WorkerActor
import com.torronix.develocity.agent.sbt.internal.scan.exception.ExceptionFactory
import com.torronix.develocity.agent.sbt.internal.model.ScopedKeyResolver
import com.torronix.enterprise.agent.buildcache.remote.RemoteLoadDetails
import com.torronix.enterprise.agent.buildcache.remote.RemoteStoreDetails
import com.torronix.enterprise.agent.buildcache.remote.TooLargeArtifact
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheArtifactRejectedReason_1
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheLocalLoadFinished_1_0
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheLocalLoadStarted_1_0
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheLocalStoreFinished_1_0
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheLocalStoreStarted_1_0
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCachePackFinished_1_0
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCachePackStarted_1_0
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheRemoteLoadFinished_1_0
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheRemoteLoadStarted_1_0
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheRemoteStoreFinished_1_0
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheRemoteStoreStarted_1_0
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheUnpackFinished_1_0
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheUnpackStarted_1_0
import com.torronix.scan.plugin.internal.events.EventSink
import org.gradle.caching.internal.operations.BuildCacheArchivePackBuildOperationType
import org.gradle.caching.internal.operations.BuildCacheArchiveUnpackBuildOperationType
import org.gradle.caching.internal.operations.BuildCacheLocalLoadBuildOperationType
import org.gradle.caching.internal.operations.BuildCacheLocalStoreBuildOperationType
import org.gradle.caching.internal.operations.BuildCacheRemoteLoadBuildOperationType
import org.gradle.caching.internal.operations.BuildCacheRemoteStoreBuildOperationType
import org.gradle.internal.hash.HashCode
import org.gradle.internal.operations.OperationIdentifier
import sbt.Def.ScopedKey

// Translates build cache operation events into build scan events, keeping one handler per running operation.
class BuildCacheOperationTracker(exceptionDataStore: ExceptionFactory,
                                 uniqueProjectRefs: ScopedKeyResolver,
                                 sink: EventSink,
                                 resolveTask: WorkerActor.Info => Option[ScopedKey[_]]) {

  /**
   * An entry lives only from onExecutionStarted until onExecutionFinished for the same id. A
   * second start with the same id replaces the earlier handler, which is then never finished.
   */
  private val handlers = collection.mutable.Map.empty[OperationIdentifier, OperationHandler[_]]

  /**
   * Nothing is recorded here. Handlers are created only when execution starts, which is where the
   * descriptor details are read.
   */
  def onOperationStarted(event: BuildCacheOperationStarted, info: WorkerActor.Info): Unit = ()

  def onExecutionStarted(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {

    // Yields None, so no handler is made, when the descriptor has no id, the worker info resolves
    // to no scoped key, the task ref is not among the known task ids, or createHandler rejects the
    // details.
    def resolveHandler: Option[OperationHandler[_]] =
      for {
        operationId <- Option(event.descriptor.getId)
        scopedKey <- resolveTask.apply(info)
        taskRef = uniqueProjectRefs.getResolver.scopedTaskRef(scopedKey)
        // The contains check comes before idOf, so a task outside the known set is skipped rather
        // than looked up.
        if uniqueProjectRefs.getTaskIds.contains(taskRef)
        taskId = uniqueProjectRefs.getTaskIds.idOf(taskRef)
        handler <- createHandler(event, operationId, taskId)
      } yield handler

    // The handler is put in the map before its started event is emitted, so progress for this id
    // reaches it from then on.
    def registerAndStart(handler: OperationHandler[_]): Unit = {
      handlers.put(handler.operationId, handler)
      handler.start(event, info)
    }

    resolveHandler.foreach(registerAndStart)
  }

  def onOperationProgress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = {

    def forwardProgress(handler: OperationHandler[_]): Unit = handler.progress(event, info)

    // Progress whose identifier has no registered handler, such as that of a skipped operation, is
    // dropped.
    handlers.get(event.identifier).foreach(forwardProgress)
  }

  /**
   * Intentionally does nothing. Only operation-level progress is forwarded to handlers.
   */
  def onExecutionProgress(event: BuildCacheOperationExecutionProgress, info: WorkerActor.Info): Unit = {}

  def onOperationFinished(event: BuildCacheOperationFinished, info: WorkerActor.Info): Unit = ()

  def onExecutionFinished(event: BuildCacheOperationExecutionFinished, info: WorkerActor.Info): Unit = {

    def forwardFinished(operation: OperationHandler[_]): Unit =
      operation.finish(event, info)

    def removeAndFinish(operationId: OperationIdentifier): Unit = {
      // remove both unregisters and returns the handler, so each handler finishes at most once and
      // a repeated finish for the same id does nothing.
      handlers.remove(operationId).foreach(forwardFinished)
    }

    // Mirrors onExecutionStarted, which registers nothing for a descriptor without an id.
    Option(event.descriptor.getId).foreach(removeAndFinish)
  }

  private def createHandler(event: BuildCacheOperationExecutionStarted,
                            operationId: OperationIdentifier,
                            taskId: Long): Option[OperationHandler[_]] = {
    // The handler is chosen by the runtime class of the details. Null details or any other class
    // yield None.
    Option(event.descriptor.getDetails) match {
      case Some(d: BuildCacheArchivePackBuildOperationType.Details) =>
        Some(Pack(taskId, operationId, d))
      case Some(d: BuildCacheArchiveUnpackBuildOperationType.Details) =>
        Some(Unpack(taskId, operationId, d))
      case Some(d: BuildCacheLocalLoadBuildOperationType.Details) =>
        Some(LocalLoad(taskId, operationId, d))
      case Some(d: BuildCacheLocalStoreBuildOperationType.Details) =>
        Some(LocalStore(taskId, operationId, d))
      case Some(d: BuildCacheRemoteLoadBuildOperationType.Details) =>
        Some(RemoteLoad(taskId, operationId, d))
      case Some(d: BuildCacheRemoteStoreBuildOperationType.Details) =>
        Some(RemoteStore(taskId, operationId, d))
      case _ => None
    }
  }

  // Emits the build scan events of one build cache operation; R is the operation's result type.
  private sealed trait OperationHandler[R] {
    /**
     * This is the map key under which the tracker stores the handler, and its numeric id is
     * carried by every started and finished event.
     */
    val operationId: OperationIdentifier

    def start(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit

    def progress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit

    /**
     * Exactly one of fail or complete runs. A non-null failure wins: it is stored in the exception
     * factory and the returned id goes into the finished event. Otherwise the result is passed on
     * as R.
     */
    final def finish(event: BuildCacheOperationExecutionFinished, info: WorkerActor.Info): Unit = {
      Option(event.context.getFailure) match {
        case Some(e) =>
          val failureId: Long = exceptionDataStore.storeException(e)
          fail(failureId, info)
        // The cast is unchecked because R is erased, so a result of another type would surface
        // only when complete uses it.
        case _ => complete(event.context.getResult.asInstanceOf[R], info)
      }
    }

    def fail(failureId: Long, info: WorkerActor.Info): Unit

    def complete(r: R, info: WorkerActor.Info): Unit
  }

  private case class Pack(taskId: Long, operationId: OperationIdentifier, details: BuildCacheArchivePackBuildOperationType.Details) extends OperationHandler[BuildCacheArchivePackBuildOperationType.Result] {
    def start(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
      // The cache key string is parsed into hash bytes for the event. Started events carry the
      // task id, while finished events carry only the operation id.
      sink.emit(info.timestamp, new SbtBuildCachePackStarted_1_0(taskId, operationId.getId, HashCode.fromString(details.getCacheKey).toByteArray))
    }

    def progress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = {}

    def fail(failureId: Long, info: WorkerActor.Info): Unit = {
      // On failure, archive size and entry count are null and only the failure id is set.
      sink.emit(info.timestamp, new SbtBuildCachePackFinished_1_0(operationId.getId, null, null, failureId))
    }

    def complete(result: BuildCacheArchivePackBuildOperationType.Result, info: WorkerActor.Info): Unit = {
      sink.emit(info.timestamp, new SbtBuildCachePackFinished_1_0(operationId.getId, result.getArchiveSize, result.getArchiveEntryCount, null))
    }
  }

  private case class Unpack(taskId: Long, operationId: OperationIdentifier, details: BuildCacheArchiveUnpackBuildOperationType.Details) extends OperationHandler[BuildCacheArchiveUnpackBuildOperationType.Result] {
    def start(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
      // The archive size comes from the operation details, so it is known before unpacking
      // finishes.
      sink.emit(info.timestamp, new SbtBuildCacheUnpackStarted_1_0(taskId, operationId.getId, HashCode.fromString(details.getCacheKey).toByteArray, details.getArchiveSize))
    }

    def progress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = {}

    def fail(failureId: Long, info: WorkerActor.Info): Unit = {
      // Failure leaves the entry count null.
      sink.emit(info.timestamp, new SbtBuildCacheUnpackFinished_1_0(operationId.getId, null, failureId))
    }

    def complete(result: BuildCacheArchiveUnpackBuildOperationType.Result, info: WorkerActor.Info): Unit = {
      sink.emit(info.timestamp, new SbtBuildCacheUnpackFinished_1_0(operationId.getId, result.getArchiveEntryCount, null))
    }
  }

  private case class LocalLoad(taskId: Long, operationId: OperationIdentifier, details: BuildCacheLocalLoadBuildOperationType.Details) extends OperationHandler[BuildCacheLocalLoadBuildOperationType.Result] {
    def start(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
      sink.emit(info.timestamp, new SbtBuildCacheLocalLoadStarted_1_0(taskId, operationId.getId, HashCode.fromString(details.getCacheKey).toByteArray))
    }

    def progress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = {}

    def fail(failureId: Long, info: WorkerActor.Info): Unit = {
      sink.emit(info.timestamp, new SbtBuildCacheLocalLoadFinished_1_0(operationId.getId, null, null, failureId))
    }

    def complete(result: BuildCacheLocalLoadBuildOperationType.Result, info: WorkerActor.Info): Unit = {
      // Size is reported only on a hit. A hit with archive size 2048 emits (id, true, 2048, null),
      // while a miss emits (id, false, null, null).
      val archiveSize: java.lang.Long = if (result.isHit) result.getArchiveSize else null
      sink.emit(info.timestamp, new SbtBuildCacheLocalLoadFinished_1_0(operationId.getId, result.isHit, archiveSize, null))
    }
  }

  private case class LocalStore(taskId: Long, operationId: OperationIdentifier, details: BuildCacheLocalStoreBuildOperationType.Details) extends OperationHandler[BuildCacheLocalStoreBuildOperationType.Result] {
    def start(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
      sink.emit(info.timestamp, new SbtBuildCacheLocalStoreStarted_1_0(taskId, operationId.getId, HashCode.fromString(details.getCacheKey).toByteArray, details.getArchiveSize))
    }

    def progress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = {}

    def fail(failureId: Long, info: WorkerActor.Info): Unit = {
      // The stored flag is null on failure, and only the failure id is filled.
      sink.emit(info.timestamp, new SbtBuildCacheLocalStoreFinished_1_0(operationId.getId, null, failureId))
    }

    def complete(result: BuildCacheLocalStoreBuildOperationType.Result, info: WorkerActor.Info): Unit = {
      // A successful store reports the result's stored flag with no failure id.
      sink.emit(info.timestamp, new SbtBuildCacheLocalStoreFinished_1_0(operationId.getId, result.isStored, null))
    }
  }

  private case class RemoteLoad(taskId: Long, operationId: OperationIdentifier, details: BuildCacheRemoteLoadBuildOperationType.Details) extends OperationHandler[BuildCacheRemoteLoadBuildOperationType.Result] {
    /**
     * Holds the last key value seen in progress. It stays None if no progress arrived and is then
     * sent as null in either finished event.
     */
    private var cachedKey: Option[String] = None

    def start(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
      sink.emit(info.timestamp, new SbtBuildCacheRemoteLoadStarted_1_0(taskId, operationId.getId, HashCode.fromString(details.getCacheKey).toByteArray))
    }

    def progress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = {
      // Only RemoteLoadDetails is matched. Each such event overwrites the cached key, so the last
      // report wins.
      event.progressEvent.getDetails match {
        case details: RemoteLoadDetails =>
          cachedKey = Option(details.result.key.value)
      }
    }

    def fail(failureId: Long, info: WorkerActor.Info): Unit = {
      sink.emit(info.timestamp, new SbtBuildCacheRemoteLoadFinished_1_0(operationId.getId, null, null, failureId, cachedKey.orNull))
    }

    def complete(result: BuildCacheRemoteLoadBuildOperationType.Result, info: WorkerActor.Info): Unit = {
      // The size is taken only on a hit, as in LocalLoad, and the cached key is appended in both
      // the hit and the miss case.
      sink.emit(info.timestamp, new SbtBuildCacheRemoteLoadFinished_1_0(operationId.getId, result.isHit, if (result.isHit) result.getArchiveSize else null, null, cachedKey.orNull))
    }
  }

  private case class RemoteStore(taskId: Long, operationId: OperationIdentifier, details: BuildCacheRemoteStoreBuildOperationType.Details) extends OperationHandler[BuildCacheRemoteStoreBuildOperationType.Result] {
    /**
     * All four values start empty and are filled only from progress events. Each one still empty
     * when the finished event is built is sent as null.
     */
    private var cachedSize: Option[java.lang.Long] = None
    private var cachedKey: Option[String] = None
    private var rejectedReason: Option[SbtBuildCacheArtifactRejectedReason_1] = None
    private var rejectedSize: Option[java.lang.Long] = None

    def start(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
      sink.emit(info.timestamp, new SbtBuildCacheRemoteStoreStarted_1_0(taskId, operationId.getId, HashCode.fromString(details.getCacheKey).toByteArray, details.getArchiveSize))
    }

    def progress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = {
      event.progressEvent.getDetails match {
        case details: RemoteStoreDetails =>
          // Within one event the failure id, the key and the rejection are recorded in that order.
          // Later events always overwrite the key, but the failure id and the rejection change
          // only when a non-null value arrives.
          Option(details.failure.cause).foreach(recordFailure)
          cachedKey = Option(details.failure.key.value)
          Option(details.tooLarge).foreach(markTooLarge)
        case _ => ()
      }
    }

    // Keeps the id of the stored exception; a set id replaces the stored flag on completion.
    private def recordFailure(ex: RuntimeException): Unit = {
      cachedSize = Some(exceptionDataStore.storeException(ex))
    }

    /**
     * Records that the artifact was rejected for size along with the size reported. Both values
     * reach the finished event whether the operation fails or completes.
     */
    private def markTooLarge(tooLarge: TooLargeArtifact): Unit = {
      rejectedReason = Some(SbtBuildCacheArtifactRejectedReason_1.ARTIFACT_SIZE_TOO_LARGE)
      rejectedSize = Some(tooLarge.size)
    }

    def fail(failureId: Long, info: WorkerActor.Info): Unit = {
      // On failure the stored flag is null and the operation's own failure id is used, while
      // rejection data and key from progress are still reported.
      sink.emit(info.timestamp, new SbtBuildCacheRemoteStoreFinished_1_0(operationId.getId, null, failureId, rejectedReason.orNull, rejectedSize.orNull, cachedKey.orNull))
    }

    def complete(result: BuildCacheRemoteStoreBuildOperationType.Result, info: WorkerActor.Info): Unit = {
      // With no failure id recorded by progress, the stored flag is reported: (id, true, null, …)
      // if stored. If progress recorded exception id 7, the flag is dropped and the event carries
      // (id, null, 7, …).
      sink.emit(info.timestamp, new SbtBuildCacheRemoteStoreFinished_1_0(operationId.getId, if (cachedSize.isEmpty) result.isStored else null, cachedSize.orNull, rejectedReason.orNull, rejectedSize.orNull, cachedKey.orNull))
    }
  }
}
