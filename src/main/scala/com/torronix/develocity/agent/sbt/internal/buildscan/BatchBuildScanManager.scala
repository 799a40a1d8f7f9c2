package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.listeners._
import com.torronix.develocity.agent.sbt.internal.ContextAccess
import com.torronix.develocity.agent.sbt.internal.scan.BuildScanListener2
import com.torronix.scan.plugin.internal.pkgd.pkga.b
import sbt.Inc

/**
 * This actor listens to various events in the build to create a build scan.
 *
 * @see BasicActor
 */
class BatchBuildScanManager(context: ContextAccess, clock: b) extends BasicActor[Any] {
  @volatile private var cancelled = false
  private var listener: BuildScanListener2 = _
  private var hasIncompleteTask: Boolean = false
  private var shouldPublish: Boolean = false

  def handle(event: SbtMessage): Unit = event match {
    case PluginInitialized =>
      // listener stays null until this event, so PluginInitialized must precede every other
      // handled event.
      listener = new BuildScanListener2(CommandFilters.filterCommands(context.context), isCommandAware = false, context, clock)
      listener.send(BuildScanStart)
      // load the task listener
      context.context.messageBus.subscribe(listener)

    case _: TaskEngineStart =>
      // Reset on each task engine run, so only failures from the latest run count. shouldPublish
      // is re-read each run as well.
      hasIncompleteTask = false
      shouldPublish = context.context().configuration.buildScan.shouldPublish()
      listener.onStop()

    case _: TaskEngineStop =>
      listener.onStart()

    case BuildCancelled => cancelled = true

    // Inc is a failed task. So, if a task fails, we are monitoring the failure
    case TaskComplete(_, Inc(_)) if shouldPublish =>
      hasIncompleteTask = true

    case SbtExit =>
      try {
        listener.markBuildEnded()
        listener.send(BuildScanEnd(hasIncompleteTask))
        listener.publishScan(cancelled)
      } finally {
        listener.close()
      }
    case _ =>
  }

  override def toString = "BatchBuildScanManager"

  /**
   * Any message that is not an SbtMessage fails here with ClassCastException.
   */
  override def receive(msg: Any): Unit = handle(msg.asInstanceOf[SbtMessage])
}
