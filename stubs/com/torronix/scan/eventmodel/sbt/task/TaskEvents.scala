// Stand-in for the outside build-scan event model: task events (ids, details, start, finish) and
// the scoped keys of the build.
package com.torronix.scan.eventmodel.sbt.task

import java.lang.{Long => JLong}
import java.util.{TreeMap, List => JList}

import com.torronix.scan.eventmodel.sbt.SbtEnum
import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0

final case class SbtTaskStarted_1_0(taskId: Long, threadIndex: Int)
/** details is null when the task's scoped key has none. */
final case class SbtTaskId_2_0(taskId: Long, label: String, details: SbtTaskDetails_1_0)
/** nextTaskId, outcome, failureId and causes (task ids) are null when not known or empty. */
final case class SbtTaskFinished_1_1(taskId: Long, threadIndex: Int, nextTaskId: JLong, outcome: SbtTaskOutcome_1,
                                     failureId: JLong, causes: JList[JLong])

final class SbtTaskOutcome_1 private (n: String, o: Int) extends SbtEnum[SbtTaskOutcome_1](n, o)

object SbtTaskOutcome_1 {
  val SUCCESS = new SbtTaskOutcome_1("SUCCESS", 0)
  val FAILED = new SbtTaskOutcome_1("FAILED", 1)
  val INCOMPLETE = new SbtTaskOutcome_1("INCOMPLETE", 2)
}

/** Scoped keys by task id. */
final case class SbtScopedKeysData_1_0(scopedKeys: TreeMap[JLong, SbtScopedKey_1_0])
/** scope is null for tasks known only by name. */
final case class SbtScopedKey_1_0(scope: SbtScope_1_0, name: String)
/** id is the build or project id (null for the Zero project axis); config and task are null when Zero. */
final case class SbtScope_1_0(reference: SbtReference_1_0, id: JLong, config: String, task: String)

final class SbtReference_1_0 private (n: String, o: Int) extends SbtEnum[SbtReference_1_0](n, o)

object SbtReference_1_0 {
  val BUILD = new SbtReference_1_0("BUILD", 0)
  val PROJECT = new SbtReference_1_0("PROJECT", 1)
}

/** The lists hold scoped-key ids; all but delegateScopes are null when empty. */
final case class SbtTaskDetails_1_0(description: String, source: SbtSourceRef_1_0,
                                    directDependencies: JList[JLong], transitiveDependencies: JList[JLong],
                                    directDependents: JList[JLong], transitiveDependents: JList[JLong],
                                    delegateScopes: JList[JLong], otherScopes: JList[JLong])
final case class SbtSourceRef_1_0(positions: JList[SbtSourcePosition_1_0], allFilePositions: Boolean)
final case class SbtSourcePosition_1_0(file: SbtFileRef_1_0, line: Int)
