// Stand-in for the outside agent kind: where the agent keeps its files (keys, pending scans) and
// how it finds the access key for a server.
package com.torronix.enterprise.agent.kind

import java.io.File
import java.util.Optional

import com.torronix.enterprise.agent.storage.AgentStorageLocations

trait AgentKind {
  def rootDir: File

  /** Scans waiting to be uploaded. */
  def scanDir: File = new File(rootDir, "pending-scans")

  /** Access keys, one "host=key" entry per line. */
  def keysFile: File = new File(rootDir, "keys.properties")

  /**
   * The configured key, which is either a bare key or a list of "host=key" entries separated by
   * ';', wins over the keys file; the entry for the host is taken.
   */
  def resolveAccessKey(host: String, configured: String): Optional[String] = {
    def forHost(entries: Seq[String]): Option[String] = entries.map(_.trim).collectFirst {
      case e if e.contains('=') && e.substring(0, e.indexOf('=')).split(',').map(_.trim).contains(host) => e.substring(e.indexOf('=') + 1).trim
    }

    val fromConfigured = Option(configured).map(_.trim).filter(_.nonEmpty).flatMap { c =>
      if (c.contains('=')) forHost(c.split(';').toSeq) else Some(c)
    }
    val fromFile = if (keysFile.isFile) {
      val source = scala.io.Source.fromFile(keysFile, "UTF-8")
      try forHost(source.getLines().toList) finally source.close()
    } else None
    Optional.ofNullable(fromConfigured.orElse(fromFile).orNull)
  }
}

object AgentKind {
  /** The storage under the user's home directory. */
  val DEFAULT: AgentKind = AgentStorageLocations.defaults().build
}
