// Stand-in for the outside build result factory: builds a result from the build's failures, and
// renders failures for logs without the JDK's internal frames.
package com.torronix.scan.plugin.internal.results

import java.io.{PrintWriter, StringWriter}
import java.util

import com.torronix.scan.plugin.internal.events.listeners.BuildResult
import com.torronix.scan.plugin.internal.stacktrace.StacktraceSanitizer

class BuildResultFactory extends StacktraceSanitizer {
  def create(failures: util.List[Throwable]): BuildResult = new BuildResult(failures)

  override def sanitize(failure: Throwable): String = {
    val text = new StringWriter
    failure.printStackTrace(new PrintWriter(text))
    text.toString.split("\r?\n").filterNot { line =>
      val l = line.trim
      l.startsWith("at jdk.internal.") || l.startsWith("at sun.") || l.startsWith("at java.base/jdk.internal.")
    }.mkString("\n")
  }
}

object BuildResultFactory {
  val INSTANCE: BuildResultFactory = new BuildResultFactory
}
