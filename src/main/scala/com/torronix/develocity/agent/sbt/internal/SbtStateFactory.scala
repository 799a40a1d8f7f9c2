/*
 * Converts sbt State into DevelocitySbtState snapshots, keeping command lines as plain strings,
 * and holds the shared empty starting snapshot.
 */
package com.torronix.develocity.agent.sbt.internal

import sbt.internal.CommandStrings
import sbt.{Keys, Project, State}

import scala.util.control.NonFatal

object SbtStateFactory extends Serializable {

  /**
   * A single shared instance with no commands, non-interactive and not failed; getInitialState
   * returns it on every call.
   */
  private val initialState = DevelocitySbtState(currentCommand = None, remainingCommands = Nil, interactive = false,
    onFailure = None, historyFile = None, currentProjectCommand = None, isFailure = false)

  def create(state: State, isFailure: Boolean): DevelocitySbtState = {
    DevelocitySbtState(
      currentCommand = state.history.currentOption.map(_.commandLine),
      remainingCommands = state.remainingCommands.map(_.commandLine),
      interactive = state.interactive,
      onFailure = state.onFailure.map(_.commandLine),
      historyFile = state.get(Keys.historyPath.key).flatten,
      currentProjectCommand = currentProjectCommand(state),
      isFailure = isFailure
    )
  }

  def neverFailed: Boolean = false

  def getInitialState: DevelocitySbtState = initialState

  /**
   * Gives the command that returns to the current project. It is None at the root build's root
   * project, ProjectCommand plus the bare name (for example core) inside the root build, and
   * ProjectCommand plus {build}name in any other build.
   */
  private def currentProjectCommand(state: State): Option[String] = {
    val ref = Project.current(state)
    val structure = Project.structure(state)
    val sameBuild = ref.build == structure.root
    try {
      // If the root-project lookup fails, the exception is caught below and the result is None.
      val sameProject = structure.rootProject(ref.build) == ref.project
      if (sameBuild && sameProject) None
      else if (sameBuild) Some(s"${CommandStrings.ProjectCommand} ${ref.project}")
      else Some(s"${CommandStrings.ProjectCommand} {${ref.build}}${ref.project}")
    } catch {
      // no project command if the root project of the build cannot be looked up
      case NonFatal(_) => None
    }
  }

}
