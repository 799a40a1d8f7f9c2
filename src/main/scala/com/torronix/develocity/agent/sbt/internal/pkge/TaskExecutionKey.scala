package com.torronix.develocity.agent.sbt.internal.pkge

/**
 * Identifies a task execution by its task id and thread id.
 */
case class TaskExecutionKey(taskId: Long, threadId: Int)
