package com.torronix.develocity.agent.sbt.internal.model

import com.torronix.scan.plugin.internal.ids.{HashSpec, Hashable}

/** A value that identifies itself by what it puts into a spec. */
trait SpecConsumer extends Hashable {
  def accept(spec: HashSpec): Unit

  override def applyTo(spec: HashSpec): Unit = accept(spec)
}
