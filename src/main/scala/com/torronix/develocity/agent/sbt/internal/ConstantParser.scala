/*
 * A parser that accepts any input and always yields the same value, never fails and offers no
 * completions. derive returns the parser itself, so input characters are ignored.
 */
package com.torronix.develocity.agent.sbt.internal

import sbt.internal.util.complete.{Completions, Parser}
import sbt.internal.util.complete.Parser.{Failure, Result, Value}

class ConstantParser[T](value: T) extends Parser[T] {

  def derive(i: Char): Parser[T] = this
  def resultEmpty: Result[T] = Value(value)
  def result: Option[T] = Some(value)
  def completions(level: Int): Completions = Completions.empty
  def failure: Option[Failure] = None
  def ifValid[S](p: => Parser[S]): Parser[S] = p
  def valid: Boolean = true
}
