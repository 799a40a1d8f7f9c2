// Stand-in for the outside file logger: a log of publishing in a file under the given directory.
package com.torronix.scan.plugin.internal.filelogging

import java.io.{File, IOException}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardOpenOption}
import java.time.Instant

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.logging.LoggingController
import com.torronix.scan.plugin.internal.results.BuildResultFactory

trait FileLogger {
  def log(message: String): Unit

  def log(message: String, failure: Throwable): Unit
}

class FileLoggerImpl(dir: File, logging: LoggingController, toolVersion: BuildAgentToolVersion) extends FileLogger {
  val file: File = new File(dir, "build-scan-publishing.log")

  override def log(message: String): Unit = synchronized {
    val line = s"${Instant.now} [${toolVersion.toolType} ${toolVersion.toolVersion}, agent ${toolVersion.agentVersion}] $message\n"
    try {
      Files.createDirectories(dir.toPath)
      Files.write(file.toPath, line.getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    } catch {
      case e: IOException => logging.debug("Could not write to " + file, e)
    }
  }

  override def log(message: String, failure: Throwable): Unit = log(message + "\n" + BuildResultFactory.INSTANCE.sanitize(failure))
}
