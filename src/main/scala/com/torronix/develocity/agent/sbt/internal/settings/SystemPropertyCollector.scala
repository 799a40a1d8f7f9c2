/*
 * Collects the JVM system properties as SystemProperty entries through SystemPropertyReader,
 * reading each value with System.getProperty. Only the entries the filter accepts are kept, and
 * defaultFilter accepts every one.
 */
package com.torronix.develocity.agent.sbt.internal.settings

import java.util.{List => JList}

import com.torronix.scan.agent.common.connection.sysprops.{SystemProperty, SystemPropertyReader}

object SystemPropertyCollector {
  def systemProperties(filter : SystemProperty => Boolean) : JList[SystemProperty] =
    SystemPropertyReader.collect(System.getProperty(_), p => filter(p))

  def defaultFilter: SystemProperty => Boolean = (_: SystemProperty) => true
}
