package com.torronix.develocity.agent.sbt.internal

import sbt.BasicCommandStrings.FailureWall
import sbt.{Exit, State}

import java.io.File

//
// Immutable snapshot of the parts of sbt.State that the plugin works with
//
case class DevelocitySbtState(currentCommand: Option[String], remainingCommands: List[String], interactive: Boolean, onFailure: Option[String],
                              historyFile: Option[File], currentProjectCommand: Option[String], isFailure: Boolean) {

  def advance(newState: State): DevelocitySbtState = { // build the next state object
    // In interactive mode a failure shows up as the pending failure handler having been consumed:
    // it is gone and is the only remaining command.
    val failed: Boolean = if (interactive) {
      onFailure.isDefined && newState.onFailure.isEmpty && newState.remainingCommands.map(_.commandLine) == onFailure.toList
    }
    else newState.next match {
      // Outside interactive mode only a returned non-zero exit code counts as failure.
      case r: State.Return => r.result match {
        case Exit(code) => code != 0
      }
      case _ => false
    }
    SbtStateFactory.create(newState, failed)
  }

  def skipFailureWall: DevelocitySbtState = {
    // Keeps the failure wall at the head; the list is empty when no wall is queued.
    val skipRemaining = remainingCommands.dropWhile(_ != FailureWall)
    onFailure match {
      // no failure handler and no failure wall ahead: mark the state as failed
      case None if skipRemaining.isEmpty => copy(isFailure = true)
      // skip ahead to the failure wall
      case None => copy(remainingCommands = skipRemaining)
      // put the failure handler back in front of the failure wall
      case Some(value) => copy(remainingCommands = value :: skipRemaining, onFailure = None)
    }
  }
}
