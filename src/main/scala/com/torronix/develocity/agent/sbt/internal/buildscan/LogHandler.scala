/*
 * Takes one log message with its worker info (thread, timestamp); it is implemented by the
 * forwarding and no-op handlers.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.listeners.LogMessage
import com.torronix.develocity.agent.sbt.internal.listeners.WorkerActor.Info

trait LogHandler {
  def handle(info: Info, event: LogMessage): Unit
}
