/*
 * Backs PluginContext for sbt. Constructor values are returned unchanged, alongside an initialized
 * flag, a plugin version, the current sbt state and a lazily built AgentStorage. reconfigure
 * returns a new context from a new configuration and sbt State. The new context keeps the message
 * bus, root project name, tool version, paths and switches, and rebuilds the structure snapshot,
 * initial state and logger. The initialized flag, plugin version and cached storage are not
 * carried over. After construction or refresh, getAgentKind builds the storage on its next call.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.develocity.agent.sbt.internal.buildscan.CurrentTaskTracker
import com.torronix.develocity.agent.sbt.internal.pkge.IdGenerator
import com.torronix.enterprise.agent.storage.{AgentStorage, AgentStorageLocations}
import com.torronix.enterprise.version.buildagent.{BuildAgentToolVersion => AgentToolVersion}
import com.torronix.scan.plugin.internal.agent.tool.AgentToolInfo
import sbt._

class SbtPluginContext (
  configuration: DevelocityConfiguration,
  messageBus: SbtMessageBus,
  initialState: DevelocitySbtState,
  rootProjectName: String,
  structure: BuildStructureSnapshot,
  agentToolVersion: AgentToolVersion,
  logger: Logger,
  paths: SbtDirectories,
  switches: Switches,
) extends PluginContext {

  /**
   * Defaults to false until setInitialized is called.
   */
  private[this] var ready: Boolean = _

  override def isInitialized: Boolean = ready

  override def setInitialized(x: Boolean): Unit = {
    ready = x
  }

  /**
   * Null until setPluginVersion is called, so getPluginVersion returns null before that.
   */
  private[this] var displayName: String = _

  override def getPluginVersion: String =
    displayName

  override def setPluginVersion(x: String): Unit = {
    displayName = x
  }

  override def getConfiguration: DevelocityConfiguration = configuration

  override def getMessageBus: SbtMessageBus = messageBus

  override def getInitialState: DevelocitySbtState = initialState

  /**
   * Returns the root project name passed to the constructor.
   */
  override def getAgentPath: String = rootProjectName

  override def getCoreProvider: BuildStructureSnapshot = structure

  override def getToolVersion: AgentToolVersion = agentToolVersion

  override def getLogger: Logger = logger

  def getPaths: SbtDirectories = paths

  override def getSettingsSnapshot: Switches = switches

  /**
   * Follows the interactiveMode switch; switches is immutable, so the lazily cached value never
   * goes stale.
   */
  override def isEnabled: Boolean = interactiveModeResolvedValue

  private[this] lazy val interactiveModeResolvedValue: Boolean = {
    switches.interactiveMode
  }

  override def getBuildAgentId: AgentToolInfo = {
    buildScanSettings
  }

  private[this] val buildScanSettings: AgentToolInfo = {
    AgentToolInfo.of(agentToolVersion.toolType)
  }

  /**
   * Volatile so a state set by one thread is seen by readers on others; it starts as initialState.
   */
  @volatile private[this] var currentState: DevelocitySbtState = initialState

  override def getState: DevelocitySbtState =
    currentState

  override def setState(state: DevelocitySbtState): Unit = {
    currentState = state
  }

  @volatile private[this] var agentConnection: AgentStorage = _

  private[this] def createAgentConnection: AgentStorage = {
    // Merges the default storage locations with those under storageDir.
    val context = AgentStorageLocations.merge(AgentStorageLocations.defaults(), AgentStorageLocations.forDirectory(getPaths.storageDir.toFile)).build
    context
  }

  private[this] def getAgentConnection: AgentStorage =
    agentConnection

  private[this] def setAgentConnection(x: AgentStorage): Unit = {
    agentConnection = x
  }

  /**
   * Clears the cache only; the next getAgentKind call rebuilds it.
   */
  override def refresh(): Unit = {
    setAgentConnection(null)
  }

  override def getAgentKind: AgentStorage = {
    if (getAgentConnection == null) {
      setAgentConnection(createAgentConnection)
    }
    getAgentConnection
  }

  /**
   * Each call generates a new id, so two calls give different values.
   */
  override def getBuildRoot: String =
    IdGenerator.newId().value

  /**
   * Reads the task from CurrentTaskTracker.
   */
  override def getPendingTask: Option[Task[_]] =
    CurrentTaskTracker.getCurrentTask

  override def reconfigure(config: DevelocityConfiguration, state: State): PluginContext = {
    val structureSnapshot = BuildStructureFactory.fromBuildStructure(Project.structure(state))
    new SbtPluginContext(
      config,
      getMessageBus,
      SbtStateFactory.create(state, SbtStateFactory.neverFailed),
      getAgentPath,
      structureSnapshot,
      getToolVersion,
      PluginStateFactory.configureLogger(state),
      getPaths,
      getSettingsSnapshot,
    )
  }

  override def getDirectories: DirectorySource = getPaths
}
