/*
 * Wraps a parser so its result also carries the exact characters fed in so far, paired with the
 * wrapped result. Completions, failure and validity come straight from the wrapped parser.
 */
package com.torronix.develocity.agent.sbt.internal

import sbt.internal.util.complete.{Completions, Parser}
import sbt.internal.util.complete.Parser.{Failure, Result}

class PrefixedParser[T] private (val prefix: String, underlying: Parser[T]) extends Parser[(String, T)] {

  def this(underlying: Parser[T]) = this("", underlying)

  /**
   * Each character extends the prefix and advances the wrapped parser. For example, feeding 'a'
   * then 'b' to a fresh instance gives prefix "ab".
   */
  def derive(i: Char): Parser[(String, T)] = new PrefixedParser[T](prefix + i, underlying.derive(i))
  def resultEmpty: Result[(String, T)] = underlying.resultEmpty.map(x => (prefix, x))
  def result: Option[(String, T)] = underlying.result.map(x => (prefix, x))
  def completions(level: Int): Completions = underlying.completions(level)
  def failure: Option[Failure] = underlying.failure
  def ifValid[S](p: => Parser[S]): Parser[S] = underlying.ifValid(p)
  def valid: Boolean = underlying.valid
}
