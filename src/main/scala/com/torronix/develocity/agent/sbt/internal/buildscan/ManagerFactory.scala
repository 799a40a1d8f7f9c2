package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.buildscan.BuildScanListener.ActiveBuildScanListener
import com.torronix.develocity.agent.sbt.internal.ContextAccess
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.develocity.agent.sbt.internal.scan.BuildScanListener2
import com.torronix.scan.plugin.internal.util.time.BuildClock
import sbt.BasicCommandStrings.ContinuousExecutePrefix

object ManagerFactory {

  /**
   * Any command in the list that contains the continuous prefix switches off scans for the whole
   * list, not just for that command.
   */
  def createManager(commands: List[String], contextAccess: ContextAccess, clock: BuildClock): BuildScanListener = {
    if (commands.exists(isContinuousCommand)) {
      // No build scans for continuous builds.
      // All events are ignored including lifecycle ones.
      BuildScanListener.NoOpBuildScanListener
    } else {
      createActiveManager(
        new BuildScanListener2(commands, isCommandAware = true, contextAccess, clock),
        contextAccess.context.getMessageBus
      )
    }
  }

  def createActiveManager(listener: BuildScanListener2, messageBus: SbtMessageBus): BuildScanListener = {
    new ActiveBuildScanListener(listener, messageBus)
  }

  /**
   * Any command of a chained line counts, e.g. "clean; ~test", but not a "~=" inside a command such
   * as "set x ~= f".
   */
  private def isContinuousCommand(command: String): Boolean = {
    command.split(';').exists(_.trim.startsWith(ContinuousExecutePrefix)) // e.g. ";~compile"
  }
}
