/*
 * Fallback plugin context that answers every query with a fixed empty or default value and ignores
 * writes, except for the initialized flag and the plugin version, which the PluginContext
 * constructor sets and the getters read back. State always reads as the shared initial snapshot
 * from SbtStateFactory. The logger is Logger.Null, the build root and agent path are empty, and
 * reconfigure returns this same object, so nothing built through this context changes it.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.enterprise.agent.kind.AgentKind
import com.torronix.enterprise.version.buildagent.BuildTool.SBT
import com.torronix.enterprise.version.buildagent.{BuildAgentToolVersion, ToolVersion}
import com.torronix.scan.plugin.internal.meta
import com.torronix.scan.plugin.internal.agent.id.BuildAgentId
import sbt.State
import sbt.Task
import sbt.util.Logger

//
// No-op context holding empty defaults.
//
object DefaultPluginContext extends PluginContext {
  override def getConfiguration: DevelocityConfiguration = defaultConfiguration

  /**
   * Set by the trait constructor's setInitialized call, which runs before this object's body; the
   * `= _` form leaves the stored value in place rather than resetting it.
   */
  private var initialized: Boolean = _

  override def isInitialized: Boolean = initialized

  private var pluginVersion: String = _

  override def getPluginVersion: String = pluginVersion

  override def setInitialized(value: Boolean): Unit = initialized = value

  override def setPluginVersion(value: String): Unit = pluginVersion = value

  override def getState: DevelocitySbtState = SbtStateFactory.getInitialState

  override def setState(value: DevelocitySbtState): Unit = ()

  override def getCoreProvider: BuildStructureSnapshot = coreProvider

  override def getDirectories: DirectorySource = directories

  override def getLogger: Logger = nullLogger

  override def isEnabled: Boolean = interactive

  override def getAgentPath: String = pluginName

  override def getInitialState: DevelocitySbtState = initialState

  override def getMessageBus: SbtMessageBus = unusedMessageBus

  /**
   * Lazy so it is computed on first use. That first use comes from the PluginContext constructor,
   * before this object's plain vals are assigned.
   */
  override lazy val getToolVersion: BuildAgentToolVersion =
    BuildAgentToolVersion.of(ToolVersion.DEFAULT, meta.CurrentBuildAgentVersion.get())

  override def getBuildAgentId: BuildAgentId = agentId

  override def getSettingsSnapshot: Switches = defaultSwitches

  override def refresh(): Unit = ()

  override def getAgentKind: AgentKind = AgentKind.DEFAULT

  override def getBuildRoot: String = ""

  override def getPendingTask: Option[Task[_]] = None

  override def reconfigure(config: DevelocityConfiguration, state: State): PluginContext = this

  /**
   * These vals are assigned only after the trait constructor has run, so a getter that reads one
   * of them returns null if it is called during that construction.
   */
  private val coreProvider: BuildStructureSnapshot = BuildStructureFactory.empty
  private val defaultConfiguration: DevelocityConfiguration = DevelocityConfiguration.default
  private val directories: DirectorySource = EmptyDirectories
  private val nullLogger: Logger = Logger.Null
  private val interactive = false
  private val pluginName: String = ""
  private val initialState: DevelocitySbtState = SbtStateFactory.getInitialState
  private val unusedMessageBus = new SbtMessageBus(Logger.Null)
  private val agentId: BuildAgentId = BuildAgentId.forTool(SBT)
  private val defaultSwitches: Switches = SwitchesDefaults.defaults
}
