// Stand-in: a value that identifies itself through `a`, and the id registry factory.
package com.torronix.scan.plugin.internal.pkgf

import com.torronix.scan.plugin.internal.ids

trait b extends ids.Hashable {
  def a(spec: a): Unit

  override def applyTo(spec: ids.HashSpec): Unit = a(spec)
}

object g {
  /** Without a hasher, values are identified by their own hash spec or by equality. */
  def a[T](hasher: e[T] = null): i[T] = ids.IdRegistries.newRegistry[T](Option(hasher))
}
