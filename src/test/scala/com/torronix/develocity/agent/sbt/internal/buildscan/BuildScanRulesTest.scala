/*
 * Covers rules the build scan code applies to sbt state and command lines. It checks how a failed
 * result is classified as cancelled or failed, how skipFailureWall drops commands up to the
 * failure wall and reinstates a failure handler, which commands CommandFilters treats as ignored
 * or terminal, how a command is prefixed with the current project command, and that ManagerFactory
 * gives continuous commands the no-op listener. Every case starts from one state with no remaining
 * commands, no handler and no failure, copying only the fields it needs.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import java.util.concurrent.ExecutionException

import com.torronix.develocity.agent.sbt.internal.{ContextAccess, DefaultPluginContext, DevelocitySbtState}
import com.torronix.develocity.agent.sbt.internal.buildscan.BuildScanListener.BuildResultClassifier.{Cancelled, Failed, classify}
import com.torronix.scan.plugin.internal.util.time.BuildClock
import org.junit.Assert._
import org.junit.Test
import sbt.BasicCommandStrings.{FailureWall, Shell, StashOnFailure}
import sbt.Incomplete
import sbt.internal.CommandStrings.LoadProject

class BuildScanRulesTest {
  private val state = DevelocitySbtState(None, Nil, interactive = false, None, None, None, isFailure = false)

  @Test def failuresAreClassifiedAsCancelledOnlyForCancellation(): Unit = {
    // Cancelled requires both an ExecutionException and an Incomplete inside it whose message is
    // "cancelled"; the same text in a plain RuntimeException is classified as Failed.
    assertEquals(Cancelled, classify(state, Left(new ExecutionException(Incomplete(None, message = Some("cancelled"))))))
    assertEquals(Failed, classify(state, Left(new ExecutionException(Incomplete(None, message = Some("boom"))))))
    assertEquals(Failed, classify(state, Left(new RuntimeException("cancelled"))))
  }

  /**
   * With no handler and no FailureWall left, skipFailureWall marks the state failed; with a wall,
   * it drops the commands before it and keeps the wall and what follows; with a handler, the
   * handler is put in front of the wall and onFailure is cleared.
   */
  @Test def skippingToTheFailureWall(): Unit = {
    // no handler and no wall: the state is failed
    assertTrue(state.copy(remainingCommands = List("test")).skipFailureWall.isFailure)
    // no handler: the commands before the wall are dropped
    assertEquals(List(FailureWall, "publish"), state.copy(remainingCommands = List("test", FailureWall, "publish")).skipFailureWall.remainingCommands)
    // a handler goes back in front of the wall
    val withHandler = state.copy(remainingCommands = List("test", FailureWall), onFailure = Some("handle")).skipFailureWall
    assertEquals((List("handle", FailureWall), None), (withHandler.remainingCommands, withHandler.onFailure))
  }

  @Test def whichCommandsOpenAScan(): Unit = {
    // StashOnFailure is expected to be ignored, so it does not count as a command of its own.
    assertFalse(CommandFilters.isNotIgnored(StashOnFailure))
    assertTrue(CommandFilters.isNotIgnored("compile"))
    // Project loading and the BSP target query count as terminal, while the interactive shell does
    // not.
    assertFalse(CommandFilters.isNotTerminal(LoadProject))
    assertFalse(CommandFilters.isNotTerminal("bspBuildTargets"))
    assertTrue(CommandFilters.isNotTerminal(Shell))
  }

  @Test def commandsAreNamedWithTheCurrentProject(): Unit = {
    // Without a current project command the command is returned unchanged.
    assertEquals(List("compile"), CommandFilters.prependCommand(state, "compile"))
    val inCore = state.copy(currentProjectCommand = Some("project core"))
    assertEquals(List("project core; compile"), CommandFilters.prependCommand(inCore, "compile"))
    // A command that already starts with ";" is joined directly, giving "project core;compile"
    // rather than "project core; ;compile".
    assertEquals(List("project core;compile"), CommandFilters.prependCommand(inCore, ";compile"))
  }

  @Test def continuousCommandsGetNoScan(): Unit = {
    val access: ContextAccess = () => DefaultPluginContext
    // A "~" command anywhere in a ";"-joined line makes the manager the no-op listener, while the
    // "~=" operator inside a set command does not.
    assertSame(BuildScanListener.NoOpBuildScanListener, ManagerFactory.createManager(List("clean; ~test"), access, new BuildClock))
    assertNotSame(BuildScanListener.NoOpBuildScanListener, ManagerFactory.createManager(List("set name ~= identity"), access, new BuildClock))
  }
}
