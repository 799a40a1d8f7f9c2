/*
 * Runs an optional input task with a fixed input string. withInput parses the input with the
 * task's own parser against the current state. It yields the task's value in Some, or None when
 * the key is undefined, and fails with the parser's message on bad input.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.OptionalKeys.OptionalInputKey
import sbt._
import sbt.internal.util.complete.Parser

object InputTaskSupport {

  object Inputs {
    /** The input task's value for the given input, or None when its key is undefined. */
    def withInput[T](key: OptionalInputKey[T], input: String): Def.Initialize[Task[Option[T]]] =
      Def.taskDyn {
        val state = Keys.state.value
        key.value.value match {
          case Some(inputTask) =>
            Parser.parse(input, inputTask.parser(state)) match {
              case Right(task) => Def.valueStrict(task.map(Option(_)))
              case Left(message) => sys.error(s"Invalid input '$input' for `${key.label}`: $message")
            }
          case None => Def.task(Option.empty[T])
        }
      }.apply(_.named(key.label))
  }
}
