/*
 * Identifies a project by build file reference and project name, and feeds both into a hashing
 * Spec, build first, then name, so the order of appends shapes the hash.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0
import com.torronix.scan.plugin.internal.refs.files.FileRefHolder
import com.torronix.scan.plugin.internal.hashing.Spec
import com.torronix.develocity.agent.sbt.internal.model.SpecConsumer

case class HashableProjectRef(build: FileRefHolder[SbtFileRef_1_0], project : String) extends SpecConsumer {
  def accept(spec: Spec): Unit = {
    build.accept(spec)
    spec.append(project)
  }
}
