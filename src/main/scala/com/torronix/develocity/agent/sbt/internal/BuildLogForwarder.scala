/*
 * Forwards each piece of text written to this sink to the plugin context's message bus as a log
 * message tagged with the context's pending task.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.listeners.LogMessage
import com.torronix.output.text.TextSink

class BuildLogForwarder(context: PluginContext) extends TextSink {

  override def text(text: String): Unit = {
    if (context != null) { // messages without a context are dropped
      context.messageBus.publish(LogMessage(text, context.pendingTask))
    }
  }
}
