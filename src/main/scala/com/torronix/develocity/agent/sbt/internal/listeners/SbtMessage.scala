/*
 * Declares the messages the plugin's listeners publish on the message bus: build lifecycle,
 * commands, task-engine progress, log lines, tests, build cache operations, check-in and artifact
 * downloads. SbtMessage is sealed, so every message type sits in this file and a match over
 * SbtMessage can be checked for exhaustiveness. Several messages are empty case classes rather
 * than case objects, so receivers match them by type.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.develocity.agent.sbt.internal.buildcache.config.BuildCacheConfig
import com.torronix.develocity.agent.sbt.internal.capture.tests.TestClassRegistry
import com.torronix.enterprise.agent.checkin.CheckInResponse
import org.gradle.internal.operations.{BuildOperationDescriptor, BuildOperationState, OperationIdentifier, OperationProgressEvent}
import org.gradle.internal.operations.DefaultBuildOperationRunner.ReadableBuildOperationContext
import sbt.protocol.testing.TestResult
import sbt.testing.Event
import sbt.{ProjectRef, Result, Scope, State, Task}

/** What the plugin's listeners publish on the message bus. */
sealed trait SbtMessage

// build lifecycle
case object PluginInitialized extends SbtMessage
case object BuildScanStart extends SbtMessage
final case class BuildScanEnd(buildFailed: Boolean) extends SbtMessage
/**
 * Published by the Ctrl-C handler before the running tasks are cancelled and the engine is shut
 * down.
 */
case object BuildCancelled extends SbtMessage
case object SbtExit extends SbtMessage
final case class BuildReloaded() extends SbtMessage

// commands
final case class CommandProcessingStarting(command: String, state: State) extends SbtMessage
final case class CommandExecutionFinished(command: String, result: Either[Throwable, State]) extends SbtMessage
final case class CommandCompleted(maybeFailure: Option[Throwable]) extends SbtMessage

// task engine
final case class TaskEngineStart() extends SbtMessage
final case class TaskEngineStop() extends SbtMessage
/**
 * pendingDeps holds only the dependencies that were still pending at registration; the engine's
 * full dependency list is not carried.
 */
final case class TaskRegistered(task: Task[_], pendingDeps: Iterable[Task[_]]) extends SbtMessage
final case class TaskWorkStarting(task: Task[_]) extends SbtMessage
/**
 * maybeNextTask comes from the Left side of the engine's afterWork result and is None when the
 * work ended in a Result.
 */
final case class TaskWorkFinished(task: Task[_], maybeNextTask: Option[Task[_]]) extends SbtMessage
final case class TaskComplete(task: Task[_], result: Result[_]) extends SbtMessage
final case class AllTasksCompleted() extends SbtMessage

final case class LogMessage(text: String, maybeTask: Option[Task[_]]) extends SbtMessage

// tests
final case class TestReportListenerInstalled(scope: Scope, frameworks: TestClassRegistry) extends SbtMessage
final case class TestSuiteStarted(scope: Scope, name: String) extends SbtMessage
/**
 * result is the most severe outcome among a suite and its nested groups since the suite's latest
 * start: a Throwable or Error outranks Failed, which outranks Passed.
 */
final case class TestSuiteFinished(scope: Scope, name: String, result: Either[Throwable, TestResult]) extends SbtMessage
/**
 * detail maps each top-level suite name to its events; events reported outside any started group
 * are keyed by their own fully qualified name.
 */
final case class TestCaseFinished(scope: Scope, detail: Map[String, Seq[Event]]) extends SbtMessage

// build cache
final case class BuildCacheConfigured(configuration: BuildCacheConfig) extends SbtMessage
final case class BuildCacheOperationStarted() extends SbtMessage
final case class BuildCacheOperationFinished() extends SbtMessage
final case class BuildCacheOperationExecutionStarted(descriptor: BuildOperationDescriptor, operationState: BuildOperationState) extends SbtMessage
final case class BuildCacheOperationExecutionProgress(descriptor: BuildOperationDescriptor, status: String, details: Option[_]) extends SbtMessage
final case class BuildCacheOperationExecutionFinished(descriptor: BuildOperationDescriptor, operationState: BuildOperationState,
                                                      parent: BuildOperationState, context: ReadableBuildOperationContext) extends SbtMessage
final case class BuildCacheOperationProgress(identifier: OperationIdentifier, progressEvent: OperationProgressEvent) extends SbtMessage
/**
 * cacheKey is an array, so this case class's equals and hashCode compare it by reference, not by
 * content.
 */
final case class BuildCacheHitMetadata(cacheKey: Array[Byte], originBuildInvocationId: String, originExecutionTimeMs: Long) extends SbtMessage
final case class DevelocityCheckInFinished(result: Either[Option[Throwable], CheckInResponse]) extends SbtMessage

// dependency downloads
final case class ArtifactDownloadStarted(project: ProjectRef, url: String) extends SbtMessage
final case class ArtifactDownloadFinished(projet: ProjectRef, url: String) extends SbtMessage
