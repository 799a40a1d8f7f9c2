package sbt.internal.util

import com.torronix.develocity.agent.sbt.internal.ContextAccess
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCancelled
import sbt.{RunningTaskEngine, TaskCancellationStrategy}

/** Cancels the running tasks on Ctrl-C, telling the plugin first that the build is cancelled. */
class ContextCancelStrategy(contextAccess: ContextAccess) extends TaskCancellationStrategy {
  override type State = Signals.Registration

  override def onTaskEngineStart(canceller: RunningTaskEngine): Signals.Registration =
    Signals.register(() => {
      contextAccess.context().getMessageBus.publish(BuildCancelled)
      canceller.cancelAndShutdown()
    })

  override def onTaskEngineFinish(registration: Signals.Registration): Unit = registration.remove()
}
