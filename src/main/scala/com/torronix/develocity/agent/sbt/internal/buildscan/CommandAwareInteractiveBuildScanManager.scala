package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.listeners.{BasicActor, CommandExecutionFinished, CommandProcessingStarting, SbtMessage}
import com.torronix.develocity.agent.sbt.internal.buildscan.BuildScanListener.BuildResultClassifier.classify
import com.torronix.develocity.agent.sbt.internal.buildscan.CommandAwareInteractiveBuildScanManager.shouldEndBatch
import com.torronix.develocity.agent.sbt.internal.{ContextAccess, PluginContext, SbtStateFactory}
import com.torronix.scan.plugin.internal.util.time.BuildClock
import sbt.BasicCommandStrings.Shell
import sbt.State
import sbt.internal.CommandStrings.LoadProject

// Under the hood this aggregates build scan information for the following command types:
// - interactive commands, e.g. 'shell'
// - single project changing not-batch commands for interactive usage, e.g. 'project foo' in SBT shell
// Build scans are emitted for: shell failures, interactive not-batch commands like 'clean'
class CommandAwareInteractiveBuildScanManager(contextAccess: ContextAccess, clock: BuildClock) extends BasicActor[SbtMessage] {

  private var loadProjectFinished = false
  /**
   * True only if the initial command list ends with the shell command. Otherwise no scan opens
   * until a shell command has finished.
   */
  private var interactiveShell = getBuildContext.getInitialState.remainingCommands.lastOption.contains(Shell)
  private var manager: BuildScanListener = _
  private def getBuildContext: PluginContext = contextAccess.context()

  override def receive(event: SbtMessage): Unit = {
    // handle all events up to and including completion of 'LoadProject'
    if (!loadProjectFinished) {
      event match {
        case ev: CommandProcessingStarting =>
          ev match {
            case CommandProcessingStarting(command, state) =>
              // The flag is false while a shell command is running, so the shell itself never
              // opens a scan.
              if (interactiveShell && manager == null && CommandFilters.isNotIgnored(command) && CommandFilters.isNotTerminal(command)) {
                if (command == Shell) interactiveShell = false
                else {
                  // Each command gets its own scan, named after that command prefixed with the
                  // current project command. The state is built with neverFailed.
                  manager = ManagerFactory.createManager(CommandFilters.prependCommand(SbtStateFactory.create(state, SbtStateFactory.neverFailed), command), contextAccess, clock)
                  manager.onStart()
                }
              }
          }
        case ev: CommandExecutionFinished =>
          ev match {
            case CommandExecutionFinished(command, result) =>
              // This re-arms after every shell command finishes, whether or not a scan is open.
              if (command == Shell) interactiveShell = true
              if (manager != null) {
                manager.onCommandCompleted(result.swap.toOption)
                if (shouldEndBatch(command, result)) {
                  manager.onEnd(classify(getBuildContext.getState, result))
                  manager = null
                  if (command == LoadProject) loadProjectFinished = true
                }
              }
          }
        case _ =>
      }
    }
  }

  override def toString: String = "CommandAwareInteractiveBuildScanManager"

}

object CommandAwareInteractiveBuildScanManager {
  /**
   * A batch ends once only the shell command is left queued, meaning control is back at the
   * prompt.
   */
  private def isFinalState(state: State): Boolean = CommandFilters.isShellOnly(state)

  // we always create separate build scans for 'LoadProject' command
  private def shouldEndBatch(command: String, result: Either[Throwable, State]): Boolean =
    command == LoadProject ||  result.isLeft || result.exists(isFinalState)
}
