/*
 * Holds a finished task's execution key, the optional next task, and the holder of its
 * SbtTaskFinished_1_1 event.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.scan.eventmodel.sbt.task.SbtTaskFinished_1_1
import com.torronix.scan.plugin.internal.events.EventHolder
import com.torronix.develocity.agent.sbt.internal.pkge.TaskExecutionKey
import sbt.Task

case class FinishedTask(key: TaskExecutionKey, nextTask: Option[Task[_]], reservedEvent: EventHolder[SbtTaskFinished_1_1])
