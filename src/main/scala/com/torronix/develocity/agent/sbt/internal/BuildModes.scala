package com.torronix.develocity.agent.sbt.internal

import java.net.InetAddress

import scala.util.control.NonFatal

/** How sbt runs this build. */
final case class BuildModes(interactive: Boolean, batch: Boolean, client: Boolean, server: Boolean, offline: Boolean, continuous: Boolean)

/** The host name under which this machine is known to others. */
object PublicHostname {
  def resolve(warn: String => Unit): String =
    try InetAddress.getLocalHost.getCanonicalHostName
    catch {
      case NonFatal(e) =>
        warn(s"Could not resolve the public host name: ${e.getMessage}")
        null
    }
}
