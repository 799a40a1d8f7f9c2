// Stand-in for the outside mutable holders: `c` holds a value that can be replaced and is read as a
// Supplier; `b` is the same holder, starting empty.
package com.torronix.enterprise.pkga.pkgg

import java.util.function.Supplier

class c[T](initial: T) extends Supplier[T] {
  @volatile private var value: T = initial

  override def get(): T = value

  def a(newValue: T): Unit = value = newValue
}

object f {
  def c[T](initial: T): c[T] = new c[T](initial)

  def d[T >: Null](): b[T] = new c[T](null)
}
