/*
 * Turns each ExecuteProgress callback of sbt's task engine into one SbtMessage on the plugin
 * context's message bus, published on the thread that made the callback; afterReady publishes
 * nothing.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.develocity.agent.sbt.internal.ContextAccess
import sbt.internal.util.RMap
import sbt.{ExecuteProgress, Result, Task}

/** Publishes the task engine's progress on the message bus. */
class DvTaskProgress(contextAccess: ContextAccess) extends ExecuteProgress[Task] {
  protected def publish(msg: SbtMessage): Unit = contextAccess.context().getMessageBus.publish(msg)

  override def initial(): Unit = publish(TaskEngineStart())

  override def afterRegistered(task: Task[_], allDeps: Iterable[Task[_]], pendingDeps: Iterable[Task[_]]): Unit =
    publish(TaskRegistered(task, pendingDeps))

  override def afterReady(task: Task[_]): Unit = ()

  override def beforeWork(task: Task[_]): Unit = publish(TaskWorkStarting(task))

  override def afterWork[A](task: Task[A], result: Either[Task[A], Result[A]]): Unit =
    // A Left means the work produced another task to run next, which becomes maybeNextTask; a
    // Right, a finished Result, gives None.
    publish(TaskWorkFinished(task, result.left.toOption))

  override def afterCompleted[A](task: Task[A], result: Result[A]): Unit = publish(TaskComplete(task, result))

  override def afterAllCompleted(results: RMap[Task, Result]): Unit = publish(AllTasksCompleted())

  override def stop(): Unit = publish(TaskEngineStop())
}
