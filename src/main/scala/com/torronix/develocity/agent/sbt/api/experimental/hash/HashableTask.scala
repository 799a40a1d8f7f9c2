package com.torronix.develocity.agent.sbt.api.experimental.hash

import sbt.Task

/** A task whose value is part of a build cache key. */
trait HashableTask[T] {
  def toHashableValueTask: Task[HashableValue]
}
