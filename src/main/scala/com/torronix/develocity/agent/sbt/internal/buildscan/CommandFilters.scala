/*
 * Decides which sbt commands can start or feed a build scan, and picks one of four scan manager
 * actors based on interactivity and CommandAwareMode.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.{CommandAwareMode, ContextAccess, DevelocitySbtState, PluginContext}
import com.torronix.develocity.agent.sbt.internal.listeners.{BasicActor, SbtMessage}
import com.torronix.scan.plugin.internal.util.time.BuildClock
import sbt.BasicCommandStrings.FailureWall
import sbt.BasicCommandStrings.{Shutdown, Shell, StashOnFailure, PopOnFailure, OnFailure, IfLast}
import sbt.State
import sbt.internal.CommandStrings.{LoadFailed, LoadProject, LoadProjectImpl}

object CommandFilters {

  /**
   * These are exact-string matches on sbt's own bookkeeping commands, so they neither start a scan
   * nor appear in a scan's command list.
   */
  private val ignoredCommands = Set(s"$IfLast $Shell", StashOnFailure, PopOnFailure, FailureWall, "notifyUsersAboutShell", LoadProjectImpl, s"$OnFailure $LoadFailed")
  private val terminalCommands = Set(LoadProject, Shutdown)

  def createBuildScanManager(contextAccess: ContextAccess, clock: BuildClock): BasicActor[SbtMessage] =
    if (contextAccess.context.isInteractive) {
      if (CommandAwareMode.isEnabled) new CommandAwareInteractiveBuildScanManager(contextAccess, clock)
      else new InteractiveBuildScanManager(contextAccess, clock)
    } else {
      if (CommandAwareMode.isEnabled) new CommandAwareBatchBuildScanManager(contextAccess, clock)
      else new BatchBuildScanManager(contextAccess, clock)
    }

  /**
   * True only when exactly one command remains and that command is the shell.
   */
  def isShellOnly(state: State): Boolean = state.remainingCommands.size == 1 && state.remainingCommands.head.commandLine == Shell
  def isReturning(state: State): Boolean = state.next.isInstanceOf[State.Return]
  def isNotIgnored(command: String): Boolean = !ignoredCommands.contains(command)
  /**
   * LoadProject, Shutdown and any command starting with bsp never count as a command that starts a
   * scan.
   */
  def isNotTerminal(command: String): Boolean = !terminalCommands.contains(command) && !isBspCommand(command)

  // Don't create build scans for BSP commands
  private def isBspCommand(command: String): Boolean = command.startsWith("bsp")

  /**
   * Keeps the initial state's queued commands in order, minus the ignored ones; an empty queue
   * gives an empty list.
   */
  def filterCommands(ctx: PluginContext): List[String] = ctx.getInitialState.remainingCommands.filter(isNotIgnored)

  /**
   * With the project prefix "project foo", "compile" becomes "project foo; compile" and ";clean"
   * becomes "project foo;clean"; with no prefix, the command stands alone.
   */
  def prependCommand(state: DevelocitySbtState, command: String): List[String] = state.currentProjectCommand match {
    case None => List(command)
    case Some(s) =>
      if (command.trim.startsWith(";"))
        List(s + command) // No additional `;` is needed between the project prefix and the passed command if the command already starts with `;`
      else List(s"$s; $command")
  }

}
