/*
 * Carries the two mapped directories of a fork setting and feeds both to the hash spec, javaHome
 * first, in a fixed order.
 */
package com.torronix.develocity.agent.sbt.internal.scan.tasks

import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0
import com.torronix.scan.plugin.internal.pkgb.pkgb.{b => Hashable}
import com.torronix.scan.plugin.internal.pkgf.{a => HashSpec, b => HashableValue}

case class ForkOptions(javaHome: Hashable[SbtFileRef_1_0], workingDirectory: Hashable[SbtFileRef_1_0]) extends HashableValue {
  override def a(spec: HashSpec): Unit = {
    javaHome.a(spec)
    workingDirectory.a(spec)
  }
}
