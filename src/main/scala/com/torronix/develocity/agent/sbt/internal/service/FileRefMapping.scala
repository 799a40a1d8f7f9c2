/*
 * Maps file paths to SbtFileRef_1_0 references against root directories keyed by root type,
 * passing ABSOLUTE and an SbtFileRef_1_0 constructor to RootRefMapping.
 */
package com.torronix.develocity.agent.sbt.internal.service

import com.torronix.scan.eventmodel.sbt.file.{SbtFileRefRootType_1, SbtFileRef_1_0}
import java.nio.file.Path

import com.torronix.scan.plugin.internal.fileref.mapping.RootRefMapping

import scala.collection.immutable
import scala.collection.JavaConverters._

class FileRefMapping(rootPaths: immutable.Map[SbtFileRefRootType_1, Path])
  extends RootRefMapping[SbtFileRefRootType_1, SbtFileRef_1_0](
    rootPaths.asJava,
    SbtFileRefRootType_1.ABSOLUTE,
    (rootType: SbtFileRefRootType_1, path: String) => new SbtFileRef_1_0(rootType, path)
  )
