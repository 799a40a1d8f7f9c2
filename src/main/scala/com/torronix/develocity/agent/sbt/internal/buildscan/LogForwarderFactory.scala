/*
 * Chooses the log handler from the build-scan capture settings: a BuildLogForwarder when build
 * logging is captured, else the no-op handler. It also holds the progress-bar thread name and
 * line-break pattern that BuildLogForwarder imports.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.scan.plugin.internal.events.EventSink
import com.torronix.develocity.agent.sbt.api.configuration.Capture
import com.torronix.develocity.agent.sbt.internal.PluginContext
import com.torronix.develocity.agent.sbt.internal.model.ScopedKeyResolver

object LogForwarderFactory {

  val progressBarThread = "coursier-progress-bar"
  /**
   * \R matches any line break, so "\r\n" counts as one break, not two.
   */
  val lineBreakPattern = "\\R".r

  def createForwarder(ctx: PluginContext, eventSink: EventSink, uniqueProjectRefs: ScopedKeyResolver): LogHandler = {
    createForwarder(ctx.getConfiguration.buildScan.capture, eventSink, uniqueProjectRefs)
  }

  def createForwarder(capture: Capture, eventSink: EventSink, uniqueProjectRefs: ScopedKeyResolver): LogHandler = {
    if (capture.buildLogging) {
      new BuildLogForwarder(eventSink, uniqueProjectRefs)
    } else {
      NoOpLogForwarder
    }
  }

}
