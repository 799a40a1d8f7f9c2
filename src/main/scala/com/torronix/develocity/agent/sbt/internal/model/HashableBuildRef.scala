/*
 * Lets a hashable reference to an sbt file feed a hashing spec by passing each accept call
 * straight to the wrapped reference.
 */
package com.torronix.develocity.agent.sbt.internal.model

import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0
import com.torronix.scan.plugin.internal.refs.hashable.HashableRef
import com.torronix.scan.plugin.internal.hashing.HashingSpec

case class HashableBuildRef(build: HashableRef[SbtFileRef_1_0]) extends SpecConsumer {
  override def accept(spec: HashingSpec): Unit = build.accept(spec)
}
