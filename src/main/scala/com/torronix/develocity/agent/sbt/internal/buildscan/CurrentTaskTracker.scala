/*
 * Remembers which task a thread is running, set on TaskWorkStarting and cleared on
 * TaskWorkFinished, in an inheritable thread-local, so getCurrentTask answers only for the calling
 * thread or for threads it started while the value was set.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.listeners.{BasicActor, SbtMessage}
import com.torronix.develocity.agent.sbt.internal.listeners.{TaskWorkFinished, TaskWorkStarting}
import sbt.Task

object CurrentTaskTracker extends BasicActor[SbtMessage] {

  private final val currentTask = new InheritableThreadLocal[Task[_]]

  override def receive(event: SbtMessage): Unit = event match {
    case TaskWorkStarting(task) => currentTask.set(task)
    case _: TaskWorkFinished    => currentTask.remove
    case _                      => ()
  }

  def getCurrentTask: Option[Task[_]] = Option(currentTask.get)
}
