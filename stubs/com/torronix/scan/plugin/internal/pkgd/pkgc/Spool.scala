// Stand-in for the outside event spool: `b` writes one line per event to a file in the scan data
// directory, `a.a` is the spool of a build whose scan is disabled, and closing gives the result.
package com.torronix.scan.plugin.internal.pkgd.pkgc

import java.io.{BufferedWriter, File}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.UUID

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.pkgg

/** What a closed spool holds: its file, if any, and how many events were written. */
final class SpoolResult(val file: Option[File], val eventCount: Int)

trait b {
  def write(line: String): Unit

  def close(): SpoolResult
}

object b {
  def a(agentVersion: BuildAgentToolVersion, directory: File, logger: pkgg.d): b = new FileSpool(agentVersion, directory, logger)
}

object a {
  val a: b = new b {
    override def write(line: String): Unit = ()

    override def close(): SpoolResult = new SpoolResult(None, 0)
  }
}

private final class FileSpool(agentVersion: BuildAgentToolVersion, directory: File, logger: pkgg.d) extends b {
  private var count = 0
  private var failed = false
  private val file = new File(new File(directory, "spool"), UUID.randomUUID().toString + ".events")
  private lazy val writer: BufferedWriter = {
    Files.createDirectories(file.getParentFile.toPath)
    val w = Files.newBufferedWriter(file.toPath, StandardCharsets.UTF_8)
    w.write(s"# ${agentVersion.toolType} ${agentVersion.toolVersion} agent ${agentVersion.agentVersion}\n")
    w
  }

  override def write(line: String): Unit = synchronized {
    if (!failed) {
      try {
        writer.write(line.replace('\n', ' '))
        writer.write('\n')
        count += 1
      } catch {
        case e: java.io.IOException =>
          failed = true
          logger.b("Could not write the build scan data to " + file, e)
      }
    }
  }

  override def close(): SpoolResult = synchronized {
    if (count == 0 && !failed) new SpoolResult(None, 0)
    else {
      writer.close()
      new SpoolResult(if (failed) None else Some(file), count)
    }
  }
}
