/*
 * Builds a real SbtPluginContext whose logger and message bus write into lists that the build
 * cache cases read afterwards. The logger keeps each log call with its level, and a subscriber on
 * the bus keeps every published message in order; warnings filters the log down to warning texts.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.io.File

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.listeners.{BasicActor, SbtMessage, SbtMessageBus}
import com.torronix.develocity.agent.sbt.internal.{SbtDirectories, SbtPluginContext}
import com.torronix.enterprise.version.buildagent.{BuildAgentToolVersion, BuildAgentVersion, ToolVersion}
import sbt.util.{Level, Logger}

import scala.collection.mutable.ListBuffer

/** A plugin context for the build cache parts, with what its logger and message bus received. */
class TestContexts(storage: File, config: DevelocityConfiguration) {
  /**
   * Appended under the buffer's own monitor by the bus subscriber; readers take a snapshot with
   * toList.
   */
  val messages: ListBuffer[SbtMessage] = ListBuffer.empty
  val logged: ListBuffer[(Level.Value, String)] = ListBuffer.empty

  val logger: Logger = new Logger {
    def trace(t: => Throwable): Unit = ()
    def success(message: => String): Unit = ()
    // Only log calls are kept; trace and success are discarded, so warnings sees only what reaches
    // log.
    def log(level: Level.Value, message: => String): Unit = logged.synchronized(logged += level -> message)
  }

  private val bus = new SbtMessageBus(logger)
  // The subscriber is attached before the context is built, so every message published through the
  // context lands in messages.
  bus.subscribe(new BasicActor[SbtMessage] { def receive(msg: SbtMessage): Unit = messages.synchronized(messages += msg) })

  /**
   * The context carries the given configuration, project "root", tool version 1.10.7 with agent
   * version 1.0, and the storage directory in three of its directory slots; its other
   * collaborators are null, so the parts run against it must not touch them.
   */
  val context: SbtPluginContext = new SbtPluginContext(config, bus, null, "root", null,
    BuildAgentToolVersion.of(ToolVersion.parse("1.10.7"), BuildAgentVersion.parse("1.0")), logger,
    SbtDirectories(storage.toPath, storage.toPath, None, null, storage.toPath), null)

  /**
   * Keeps only Warn-level messages, in the order they were logged.
   */
  def warnings: List[String] = logged.collect { case (Level.Warn, m) => m }.toList
}
