// Stand-in for the outside build event listeners: the result of a build, and a listener that
// records the events it is given into a data file.
package com.torronix.scan.plugin.internal.events.listeners

import java.io.{File, IOException}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardOpenOption}
import java.util
import java.util.function.Supplier

import com.torronix.enterprise.version.buildagent.{BuildAgentToolType, ToolVersion}
import com.torronix.scan.plugin.internal.events.EventStream
import com.torronix.scan.plugin.internal.logging.LoggingController

final class BuildResult(val failures: util.List[Throwable]) {
  def buildFailed: Boolean = !failures.isEmpty
}

trait BuildEventListener {
  def record(timeValue: Long, eventStream: EventStream): Unit

  def result: BuildResult
}

class DataFileEventListener(versionedDataDir: Supplier[File], toolType: BuildAgentToolType, toolVersion: ToolVersion,
                            buildInvocationId: String, logging: LoggingController) extends BuildEventListener {
  private val failures = new util.ArrayList[Throwable]

  override def record(timeValue: Long, eventStream: EventStream): Unit = synchronized {
    failures.addAll(eventStream.failures)
    val file = new File(versionedDataDir.get, s"build-events-$buildInvocationId.txt")
    val text = new StringBuilder
    if (!file.exists) text.append(s"# $toolType $toolVersion build $buildInvocationId\n")
    eventStream.events.forEach(event => text.append(s"$timeValue $event\n"))
    try {
      Files.createDirectories(file.getParentFile.toPath)
      Files.write(file.toPath, text.toString.getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    } catch {
      case e: IOException => logging.debug("Could not write the build events to " + file, e)
    }
  }

  override def result: BuildResult = synchronized(new BuildResult(new util.ArrayList(failures)))
}
