package com.torronix.develocity.agent.sbt.internal

import sbt._
import sbt.internal.util.MessageOnlyException

/**
 * Reads keys that may be undefined where they are read: the build still loads without them, and
 * only a task that needs the value fails.
 */
object OptionalKeys {

  final class OptionalKey[T](label: String, value: Def.Initialize[Task[Option[T]]]) {
    /** The value mapped, or None when the key is undefined. */
    def mapDefined[U](f: T => U): Def.Initialize[Task[Option[U]]] = named(value.map(_.map(f)))

    /** The value; the task fails when the key is undefined. */
    def required: Def.Initialize[Task[T]] =
      named(value.map(_.getOrElse(throw new MessageOnlyException(s"The key `$label` is not defined."))))

    private def named[S](task: Def.Initialize[Task[S]]): Def.Initialize[Task[S]] = task(_.named(label))
  }

  final class OptionalInputKey[T](val label: String, val value: Def.Initialize[Option[InputTask[T]]])

  def optional[T](key: SettingKey[T]): OptionalKey[T] = new OptionalKey(key.key.label, Def.task(key.?.value))

  def optional[T](key: TaskKey[T]): OptionalKey[T] = new OptionalKey(key.key.label, key.?)

  def optional[T](key: InputKey[T]): OptionalInputKey[T] = new OptionalInputKey(key.key.label, key.?)
}
