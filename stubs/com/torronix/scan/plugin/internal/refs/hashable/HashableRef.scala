// Stand-in for the outside hashable file reference: a file reference event identified by its root
// type and path.
package com.torronix.scan.plugin.internal.refs.hashable

import com.torronix.scan.plugin.internal.ids.{HashSpec, Hashable}

final class HashableRef[T](val eventRef: T, root: Any, path: String) extends Hashable {
  def accept(spec: HashSpec): Unit = {
    spec.add(String.valueOf(root))
    spec.add(path)
  }

  override def applyTo(spec: HashSpec): Unit = accept(spec)

  def a(spec: HashSpec): Unit = accept(spec)

  def ref: T = eventRef
  def value: T = eventRef
  def fileRef: T = eventRef

  override def toString: String = String.valueOf(eventRef)
}
