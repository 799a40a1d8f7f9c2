package com.torronix.develocity.agent.sbt.api.experimental.hash

import scala.language.implicitConversions

import com.torronix.develocity.agent.sbt.internal.TaskScopeNames
import sbt.internal.util.complete.Parser
import sbt.{InputTask, Keys, State, Task}

/** A task whose value is part of a build cache key. */
trait HashableTask[T] {
  def toHashableValueTask: Task[HashableValue]
}

/** Makes the `taskValue`s and `inputTaskValue`s of a build into cache key components. */
object HashableTask {

  /** A component of an input task's cache key: known once the input being run is. */
  trait Input {
    def toHashableTask(state: State, input: String): HashableTask[_]
  }

  implicit def fromTask[T](task: Task[T]): HashableTask[T] = hashing(task, task.map(HashableValue.of))

  implicit def inputFromTask[T](task: Task[T]): Input = (_, _) => fromTask(task)

  /** The input task parses the input as sbt would; the input is hashed along with the value. */
  implicit def inputFromInputTask[T](inputTask: InputTask[T]): Input = (state, input) =>
    Parser.parse(input, inputTask.parser(state)) match {
      case Right(task) => hashing(task, task.map(value => HashableValue.of((input, value))))
      case Left(message) => sys.error(s"Invalid input '$input': $message")
    }

  private def hashing[T](task: Task[T], value: Task[HashableValue]): HashableTask[T] = new HashableTask[T] {
    def toHashableValueTask: Task[HashableValue] = value
    override def toString: String = task.info.attributes.get(Keys.taskDefinitionKey).map(TaskScopeNames.keyDisplayName)
      .orElse(task.info.name).getOrElse(task.toString)
  }
}
