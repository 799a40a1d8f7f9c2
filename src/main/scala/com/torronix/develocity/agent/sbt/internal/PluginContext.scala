/*
 * Contract for the plugin's view of one sbt build: configuration, the command-state snapshot,
 * directories, logger, message bus, version data and ThisBuild switches, plus a mutable
 * initialized flag and plugin version. The final aliases only forward to the abstract getters.
 * buildModes combines the state snapshot, the switches and a system property. Constructing any
 * implementation runs the two setters at the end, so getToolVersion must already answer at that
 * point.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.enterprise.agent.kind.AgentKind
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.agent.id.BuildAgentId
import java.net.URL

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

  // the names under which callers read the context
  final def configuration: DevelocityConfiguration = getConfiguration
  final def settings: DevelocityConfiguration = getConfiguration
  final def logger: Logger = getLogger
  final def messageBus: SbtMessageBus = getMessageBus
  final def buildRoot: String = getBuildRoot
  final def settingsSnapshot: Switches = getSettingsSnapshot
  final def pendingTask: Option[Task[_]] = getPendingTask
  final def isInteractive: Boolean = isEnabled
  /**
   * Reads the flag that construction sets to whether the sbt version is older than
   * SbtVersionSupport.minimumVersion.
   */
  final def resourceUsageSuppressed: Boolean = isInitialized
  final def interactiveModeResolved(): AgentKind = getAgentKind
  final def agentVersion: BuildAgentToolVersion = getToolVersion
  final def sbtVersion: String = getToolVersion.toolVersion.asString
  final def environment: String = getPluginVersion
  final def serverUrl: Option[URL] = getConfiguration.server.url
  final def publicHostname: PublicHostname.type = PublicHostname

  /** The build's logger is usable, which the no-op context's is not. */
  def loggerAvailable: Boolean = getLogger ne Logger.Null

  /**
   * Batch is always the negation of interactive, and client needs the sbt.client system property
   * to be exactly "true". Continuous is set when the current command or any remaining command
   * starts with "~" after trimming, so a remaining " ~compile" makes it true while "compile ~"
   * does not.
   */
  def buildModes: BuildModes = {
    val state = getState
    BuildModes(interactive = state.interactive, batch = !state.interactive, client = sys.props.get("sbt.client").contains("true"),
      server = state.currentCommand.exists(_.startsWith("startServer")), offline = getSettingsSnapshot.offline,
      continuous = (state.currentCommand.toList ++ state.remainingCommands).exists(_.trim.startsWith("~")))
  }

  // set up when an implementation is constructed
  setInitialized(getToolVersion.toolVersion.isOlderThan(SbtVersionSupport.minimumVersion))
  // The plugin version becomes "develocity-sbt-plugin/" followed by the agent version string, and
  // it is what environment returns.
  setPluginVersion("develocity-sbt-plugin/" + getToolVersion.agentVersion.asString)
}
