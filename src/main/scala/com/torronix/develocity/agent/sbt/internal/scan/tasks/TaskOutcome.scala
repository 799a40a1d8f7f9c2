/*
 * Maps how an sbt task ended to a task-finished event. Each case fills the outcome, failure id and
 * cause slots in its own way. The optional next task id becomes null when absent.
 */
package com.torronix.develocity.agent.sbt.internal.scan.tasks

import com.torronix.develocity.agent.sbt.internal.scan.tasks.CauseConverter.toJavaList
import com.torronix.scan.eventmodel.sbt.task.{SbtTaskOutcome_1, SbtTaskFinished_1_1 => TaskFinished}

trait TaskOutcome {
  def finishTask(taskId: Long, threadId: Int, nextTaskId: Option[java.lang.Long]): TaskFinished
}

object TaskOutcome {
  object SuccessOutcome extends TaskOutcome {
    override def finishTask(taskId: Long, threadId: Int, nextTaskId: Option[java.lang.Long]): TaskFinished = {
      // A success carries neither a failure id nor causes.
      new TaskFinished(taskId, threadId, nextTaskId.orNull, SbtTaskOutcome_1.SUCCESS, null, null)
    }
  }

  case class Failed(failureId: Long, causes: Seq[Long]) extends TaskOutcome {
    override def finishTask(taskId: Long, threadId: Int, nextTaskId: Option[java.lang.Long]): TaskFinished = {
      // Example: Failed(7, Seq()) gives FAILED, failure id 7 and null causes, because toJavaList
      // turns an empty list into null.
      new TaskFinished(taskId, threadId, nextTaskId.orNull, SbtTaskOutcome_1.FAILED, failureId, toJavaList(causes))
    }
  }

  case class Incomplete(causes: Seq[Long]) extends TaskOutcome {
    override def finishTask(taskId: Long, threadId: Int, nextTaskId: Option[java.lang.Long]): TaskFinished = {
      // Only causes are set; the failure id stays null.
      new TaskFinished(taskId, threadId, nextTaskId.orNull, SbtTaskOutcome_1.INCOMPLETE, null, toJavaList(causes))
    }
  }

  // Carries no outcome and no next task.
  object PendingOutcome extends TaskOutcome {
    override def finishTask(taskId: Long, threadId: Int, nextTaskId: Option[java.lang.Long]): TaskFinished = {
      // The nextTaskId argument is ignored even when it is given.
      new TaskFinished(taskId, threadId, null, null, null, null)
    }
  }
}
