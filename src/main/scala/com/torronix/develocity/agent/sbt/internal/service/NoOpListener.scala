/*
 * Build event listener that discards every recorded event and reports a null result.
 */
package com.torronix.develocity.agent.sbt.internal.service

import com.torronix.scan.plugin.internal.events.EventStream
import com.torronix.scan.plugin.internal.events.listeners.{BuildEventListener, BuildResult}

final class NoOpListener extends BuildEventListener {
  override def record(timeValue: Long, eventStream: EventStream): Unit = {}
  override def result: BuildResult = null
}
