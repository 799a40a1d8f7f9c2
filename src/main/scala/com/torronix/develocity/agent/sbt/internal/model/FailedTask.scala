/*
 * Pairs a task id with a boxed failure id, and the boxed type lets the failure id be null.
 */
package com.torronix.develocity.agent.sbt.internal.model

case class FailedTask(taskId: Long, failureId: java.lang.Long)
