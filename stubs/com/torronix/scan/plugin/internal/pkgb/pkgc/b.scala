// Stand-in for the outside system information: the OS, system properties, the user, the local host
// name and the host's IP addresses, read from this JVM and its host.
package com.torronix.scan.plugin.internal.pkgb.pkgc

import java.net.{InetAddress, NetworkInterface}
import java.util.Locale

import scala.collection.JavaConverters._
import scala.util.Try

/** The OS: `d` family (windows, mac, linux or unix), `e` name, `f` version, `g` architecture. */
final class Os(val d: String, val e: String, val f: String, val g: String)

final class b private () {
  def a(name: String): String = System.getProperty(name)

  lazy val a: Os = {
    val name = a("os.name")
    val lower = Option(name).getOrElse("").toLowerCase(Locale.ROOT)
    val family =
      if (lower.startsWith("windows")) "windows"
      else if (lower.startsWith("mac")) "mac"
      else if (lower.startsWith("linux")) "linux"
      else "unix"
    new Os(family, name, a("os.version"), a("os.arch"))
  }

  lazy val b: String = a("user.name")

  lazy val c: String = Try(InetAddress.getLocalHost.getHostName).getOrElse(null)

  /** Addresses of the interfaces that are up, loopback excluded, IPv6 scope suffix dropped. */
  lazy val d: java.util.List[String] = Try {
    NetworkInterface.getNetworkInterfaces.asScala
      .filter(i => i.isUp && !i.isLoopback)
      .flatMap(_.getInetAddresses.asScala)
      .map(_.getHostAddress.takeWhile(_ != '%'))
      .toList.distinct.asJava
  }.getOrElse(java.util.Collections.emptyList[String]())
}

object b {
  def e(): b = new b()
}
