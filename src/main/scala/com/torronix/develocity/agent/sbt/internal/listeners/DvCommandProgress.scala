package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.develocity.agent.sbt.internal.ContextAccess
import sbt.{ExecuteProgress2, State}

/** Publishes each command's start and end, and the task engine's progress, on the message bus. */
class DvCommandProgress(contextAccess: ContextAccess) extends DvTaskProgress(contextAccess) with ExecuteProgress2 {
  override def beforeCommand(cmd: String, state: State): Unit = publish(CommandProcessingStarting(cmd, state))

  override def afterCommand(cmd: String, result: Either[Throwable, State]): Unit = publish(CommandExecutionFinished(cmd, result))
}
