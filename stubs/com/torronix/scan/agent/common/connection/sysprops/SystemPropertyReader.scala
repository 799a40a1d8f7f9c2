// Stand-in for the outside system-property reader: the JVM's network-related properties (proxies,
// trust store) that a connection honours.
package com.torronix.scan.agent.common.connection.sysprops

import java.util.{List => JList}

import scala.collection.JavaConverters._

final case class SystemProperty(name: String, value: String) {
  def isAvailable(): Boolean = value != null
}

object SystemPropertyReader {
  val names: Seq[String] = Seq("http", "https").flatMap(s => Seq("proxyHost", "proxyPort", "proxyUser", "proxyPassword").map(s + "." + _)) ++
    Seq("http.nonProxyHosts", "javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword")

  /** Every known property, with its value as `read` gives it (null when unset), that `filter` keeps. */
  def collect(read: String => String, filter: SystemProperty => Boolean): JList[SystemProperty] =
    new java.util.ArrayList(names.map(n => SystemProperty(n, read(n))).filter(filter).asJava)
}
