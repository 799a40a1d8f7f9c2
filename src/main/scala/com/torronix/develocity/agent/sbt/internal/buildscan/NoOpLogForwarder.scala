/*
 * Handler used when build logging capture is off; it discards every message.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.listeners.WorkerActor.Info
import com.torronix.develocity.agent.sbt.internal.listeners.LogMessage

object NoOpLogForwarder extends LogHandler {
  def handle(info: Info, event: LogMessage): Unit = {}
}
