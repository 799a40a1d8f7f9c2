package com.torronix.develocity.agent.sbt.internal.settings

import java.util.{List => JList}

import com.torronix.scan.agent.common.server.proxy.SystemProperty

/** The JVM's network system properties that pass the filter. */
object ProxySettings {
  def select(filter: SystemProperty => Boolean): JList[SystemProperty] = SystemPropertyCollector.systemProperties(filter)
}
