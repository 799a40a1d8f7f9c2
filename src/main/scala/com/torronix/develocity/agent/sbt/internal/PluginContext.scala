package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.enterprise.agent.kind.AgentKind
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.agent.id.BuildAgentId
import sbt.State
import sbt.Task
import sbt.util.Logger

trait PluginContext {
  def getConfiguration: DevelocityConfiguration

  def isInitialized: Boolean

  def setInitialized(value: Boolean): Unit

  def getPluginVersion: String

  def setPluginVersion(value: String): Unit

  def getState: DevelocitySbtState

  def setState(value: DevelocitySbtState): Unit

  def getCoreProvider: BuildStructureSnapshot

  def getDirectories: DirectorySource

  def getLogger: Logger

  def isEnabled: Boolean

  def getAgentPath: String

  def getInitialState: DevelocitySbtState

  def getMessageBus: SbtMessageBus

  def getToolVersion: BuildAgentToolVersion

  def refresh(): Unit

  def getAgentKind: AgentKind

  def getBuildAgentId: BuildAgentId

  def getSettingsSnapshot: Switches

  def getBuildRoot: String

  def getPendingTask: Option[Task[_]]

  def reconfigure(config: DevelocityConfiguration, state: State): PluginContext

  // set up when an implementation is constructed
  setInitialized(getToolVersion.toolVersion.isOlderThan(SbtVersionSupport.minimumVersion))
  // The version string is "develocity-sbt-plugin/" followed by the agent version.
  setPluginVersion("develocity-sbt-plugin/" + getToolVersion.agentVersion.asString)
}
