/*
 * Registers sbt shutdown callbacks: one publishes SbtExit on the plugin context's message bus, the
 * other shuts down AggregatorHolder.
 */
package sbt.internal.util

import com.torronix.develocity.agent.sbt.internal.PluginContext
import com.torronix.develocity.agent.sbt.internal.listeners.SbtExit
import com.torronix.develocity.agent.sbt.internal.service.AggregatorHolder
import sbt.internal.ShutdownHooks

object ShutdownHookRegistrar {
  def registerExitPublisher(ctx: PluginContext): Unit = {
    // A null context registers no callback, so no exit event is published.
    if (ctx != null) {
      ShutdownHooks.add(() => ctx.getMessageBus.publish(SbtExit))
    }
  }
  def registerShutdownHook(): Unit = ShutdownHooks.add(() => AggregatorHolder.shutdown())
}
