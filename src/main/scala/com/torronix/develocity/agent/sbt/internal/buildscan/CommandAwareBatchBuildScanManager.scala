package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.listeners.{BasicActor, CommandExecutionFinished, CommandProcessingStarting, SbtMessage}
import com.torronix.develocity.agent.sbt.internal.buildscan.BuildScanListener.BuildResultClassifier.classify
import com.torronix.develocity.agent.sbt.internal.buildscan.CommandAwareBatchBuildScanManager.shouldEndBatch
import com.torronix.develocity.agent.sbt.internal.{ContextAccess, PluginContext}
import com.torronix.scan.plugin.internal.util.time.BuildClock
import sbt.State
import sbt.internal.CommandStrings.LoadProject

// Under the hood this aggregates build scan information for the following command types:
// - batch commands, e.g. 'compile'
// - batch project changing commands for non-interactive usage, e.g. 'project foo; compile'
//
// Build scans are emitted for: command failures, direct or project changing batch commands
class CommandAwareBatchBuildScanManager(contextAccess: ContextAccess, clock: BuildClock) extends BasicActor[SbtMessage] {
  /**
   * Once this is set, every later event is dropped for the rest of this instance's life.
   */
  private var loadProjectFinished = false
  /**
   * Null means no scan is open. At most one scan is open at a time.
   */
  private var manager: BuildScanListener = _
  private def getBuildContext: PluginContext = contextAccess.context()

  override def receive(event: SbtMessage): Unit = {
    // handle all events up to and including completion of 'LoadProject'
    if (!loadProjectFinished) {
      event match {
        case ev: CommandProcessingStarting =>
          ev match {
            case CommandProcessingStarting(command, _) =>
              // Only the first qualifying command opens a scan. Commands that start while it is
              // open are recorded into that same scan.
              if (manager == null && CommandFilters.isNotIgnored(command) && CommandFilters.isNotTerminal(command)) {
                // The scan is named after the whole filtered initial command list, not the command
                // that opened it.
                manager = ManagerFactory.createManager(CommandFilters.filterCommands(getBuildContext), contextAccess, clock)
                manager.onStart()
              }
          }
        case ev: CommandExecutionFinished =>
          ev match {
            case CommandExecutionFinished(command, result) =>
              if (manager != null) {
                // A failure is passed as Some(throwable) and a success as None.
                manager.onCommandCompleted(result.swap.toOption)
                if (shouldEndBatch(command, result)) {
                  manager.onEnd(classify(getBuildContext.getState, result))
                  // Clearing the manager lets the next qualifying command open a fresh scan.
                  manager = null
                  if (command == LoadProject) loadProjectFinished = true
                }
              }
          }
        case _ =>
      }
    }
  }

  override def toString: String = "CommandAwareBatchBuildScanManager"
}

object CommandAwareBatchBuildScanManager {
  private def isFinalState(state: State): Boolean = state.remainingCommands.isEmpty || CommandFilters.isReturning(state)
  // we always create separate build scans for 'LoadProject' command
  private def shouldEndBatch(command: String, result: Either[Throwable, State]): Boolean =
    // Ends on LoadProject, on any failure, or on success that leaves an empty queue or a Return
    // state.
    command == LoadProject ||  result.isLeft || result.exists(isFinalState)
}
