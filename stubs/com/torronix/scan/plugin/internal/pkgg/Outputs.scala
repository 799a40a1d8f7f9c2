// Stand-in for the outside user-facing output types: `a` shows warnings, `d` prints messages,
// `b` and `c` forward to whatever output their supplier currently holds.
package com.torronix.scan.plugin.internal.pkgg

import java.util.function.Supplier

trait a {
  def b(message: String): Unit
}

trait d {
  def a(message: String): Unit
  def b(message: String, failure: Throwable): Unit
}

class b(target: Supplier[a]) extends a {
  override def b(message: String): Unit = target.get().b(message)
}

class c(target: Supplier[d]) extends d {
  override def a(message: String): Unit = target.get().a(message)
  override def b(message: String, failure: Throwable): Unit = target.get().b(message, failure)
}
