/*
 * Builds the live plugin context from sbt's State at load time. It reads the build structure, the
 * sbt version, the global base, the storage and Ivy directories and the ThisBuild settings, then
 * bundles them with an initial non-failed state snapshot and a logger. The logger is one shared
 * managed logger whose console appender is replaced on each configureLogger call.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.DevelocityPlugin.autoImport.develocityConfiguration
import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.develocity.agent.sbt.internal.scan.storage.DataDirectoryFactory
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.enterprise.version.buildagent.ToolVersion.parse
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion
import sbt.BasicCommandStrings.{IfLast, Shell}
import sbt.Keys.{sbtVersion, turbo, useCoursier}
import sbt.gradle.develocity.LoggerContextAccess.loggerContext
import sbt.internal.{BuildStructure, ProjectNavigation}
import sbt.internal.util.{ConsoleAppender, ManagedLogger}
import sbt.util.Level.Info
import sbt.{BuildPaths, State, _}

object PluginStateFactory {

  def createContext(config: DevelocityConfiguration, messageBus: SbtMessageBus, initialSbtState: State): PluginContext = {
    val structure: BuildStructure = Project.structure(initialSbtState)
    val root: String = new ProjectNavigation(initialSbtState).getRoot(structure.root)
    // The tool version pairs the build's parsed sbtVersion setting with the version of this agent;
    // the agent version also keys the data directory created below.
    val toolVersion: BuildAgentToolVersion = BuildAgentToolVersion.of(parse(Project.extract(initialSbtState).get(sbtVersion)), CurrentBuildAgentVersion.get)
    val globalBase: File = BuildPaths.getGlobalBase(initialSbtState)
    // Without a configured storage directory, data goes under .develocity inside sbt's global
    // base.
    val storageDir = config.storageDirectory.getOrElse(globalBase / ".develocity")
    val dataDirectory = DataDirectoryFactory.createDataDirectory(storageDir, toolVersion.agentVersion)
    val baseDir = initialSbtState.baseDir
    val extracted = Project.extract(initialSbtState)
    val ivyHomePath = extracted.getOpt(Keys.ivyPaths).flatMap(_.ivyHome).map(_.toPath)
    val directories: SbtDirectories = SbtDirectories(baseDir.toPath, globalBase.toPath, ivyHomePath, dataDirectory, storageDir.toPath)
    // True only when the last queued command starts the shell, so an empty command queue gives
    // false.
    val shellCommandLast = initialSbtState.remainingCommands.lastOption.exists(x => isShellCommand(x))
    val switches = Switches(extracted.get(ThisBuild / useCoursier), extracted.get(ThisBuild / Keys.offline), extracted.get(ThisBuild / turbo), extracted.get(ThisBuild / Keys.parallelExecution), extracted.get(ThisBuild / Keys.semanticdbEnabled), shellCommandLast)
    new SbtPluginContext(config, messageBus, SbtStateFactory.create(initialSbtState, SbtStateFactory.neverFailed), root, BuildStructureFactory.fromBuildStructure(structure), toolVersion, configureLogger(initialSbtState), directories, switches)
  }

  private val logLevelSetting = ThisBuild / develocityConfiguration / Keys.logLevel

  private val logger = loggerContext.logger("ge-logger", None, None)

  /**
   * Clearing the appenders before adding one keeps repeated calls from stacking console appenders
   * on the shared logger. The level falls back to Info when the setting is absent.
   */
  def configureLogger(state: State): ManagedLogger = { // route the plugin logger to a console appender at the configured level
    val appender = ConsoleAppender("ge-console-appender")
    val level = state.getSetting(logLevelSetting).getOrElse(Info)
    loggerContext.clearAppenders(logger.name)
    loggerContext.addAppender(logger.name, appender -> level)
    logger
  }

  // true for commands that start the interactive shell
  private def isShellCommand(cmd: Exec) = {
    // Accepts exact command lines only: "; set ideaPort in Global := 5005 ; idea-shell" matches,
    // but extra spaces or a non-numeric port do not.
    cmd.commandLine == s"$IfLast $Shell" || cmd.commandLine == Shell || cmd.commandLine.matches("""^; set ideaPort in Global := \d+ ; idea-shell$""")
  }
}
