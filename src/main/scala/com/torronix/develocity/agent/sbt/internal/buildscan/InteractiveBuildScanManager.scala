/*
 * Actor that opens and closes one interactive build scan for each run of the sbt task engine. On a
 * task-engine start with no scan open, it loads the current command, or the last one from the
 * history file, and starts an engine only if every command passes the terminal filter. Task
 * results of type Inc mark the run failed, and cancel or stop ends the open engine as Cancelled,
 * Failed or Successful and then clears both fields. Messages are cast to SbtMessage, so any other
 * message type throws.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.{ContextAccess, PluginContext, DevelocitySbtState => SessionState}
import com.torronix.develocity.agent.sbt.internal.scan.{BuildScanListener2 => BuildScanSettings}
import com.torronix.develocity.agent.sbt.internal.listeners._
import com.torronix.scan.plugin.internal.util.time.BuildClock
import sbt.Inc

import scala.io.Source
import scala.util.Using

class InteractiveBuildScanManager(contextAccess: ContextAccess, clock: BuildClock) extends BasicActor[Any] {

  /**
   * Pattern matching needs the whole line to match: "3:compile" yields "compile", and "1:
   * some-exec-command" keeps its leading space.
   */
  private val taskPrefixPattern = """\d+:(.*)$""".r // 1: some-exec-command
  private var currentEngine: BuildScanListener = null
  /**
   * Set by any incomplete task result and cleared only by resetEngine.
   */
  private var compileFailed: Boolean = false

  override def receive(msg: Any): Unit = handleMessage(msg.asInstanceOf[SbtMessage])

  private def getContext: PluginContext = contextAccess.context()

  def handleMessage(event: SbtMessage): Unit = {
    event match {
      // A start while a scan is open, as sbt 1.9 reports it twice, opens no second scan.
      case  _:TaskEngineStart if currentEngine == null =>
        val commands = loadCommands()
        // If no command is found, loadCommands returns Nil and forall holds, so an engine still
        // starts, with no commands.
        if(commands.forall(isSupportedCommand)) {
          val engine = ManagerFactory.createActiveManager(new BuildScanSettings(commands, false, contextAccess, clock), getContext.getMessageBus)
          engine.onStart()
          currentEngine = engine
        }
      case complete: TaskComplete if complete.result.isInstanceOf[Inc] =>
        compileFailed = true
      case BuildCancelled if currentEngine != null =>
        currentEngine.onEnd(BuildScanListener.BuildResultClassifier.Cancelled)
        resetEngine()
      case  _:TaskEngineStop if currentEngine != null =>
        val result = if(compileFailed) BuildScanListener.BuildResultClassifier.Failed else BuildScanListener.BuildResultClassifier.Successful
        currentEngine.onEnd(result)
        resetEngine()
      case _ =>
    }
  }

  private def resetEngine(): Unit = {
    currentEngine = null
    compileFailed = false
  }

  private def isSupportedCommand(command: String): Boolean = CommandFilters.isNotTerminal(command)

  private def loadCommands(): List[String] = {
    val h: SessionState = getContext.getState
    h.currentCommand
      .orElse(readCommandFile())
      .map(CommandFilters.prependCommand(h, _))
      .getOrElse(Nil)
  }

  private def readCommandFile(): Option[String] = {
    getContext.getState.historyFile match {
      case Some(file) if file.exists() =>
        Using(Source.fromFile(file)) { source =>
          // Keeps the last non-empty line; an empty file leaves "" and this gives None.
          source.getLines().foldLeft("") { case (last, line) =>
            if (line.nonEmpty) line else last
          } match {
            case taskPrefixPattern(command) => Some(command)
            case _ => None
          }
        }.getOrElse(None)
      case _ => None
    }
  }

  override def toString: String = "InteractiveBuildScanManager"
}
