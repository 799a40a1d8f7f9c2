// Stand-in: a value that identifies itself through `hashInto`, and the dedup store factory (a dedup
// store identifies the values it holds by equality).
package com.torronix.scan.plugin.internal.dedup

import com.torronix.scan.plugin.internal.ids

trait Hashable extends ids.Hashable {
  def hashInto(spec: DedupSpec): Unit

  override def applyTo(spec: ids.HashSpec): Unit = hashInto(spec)
}

object DedupStores {
  def create[T](): DedupStore[T] = ids.IdRegistries.newRegistry[T](Some(new ids.Hasher[T] { def hash(t: T, spec: ids.HashSpec): Unit = spec.add(t) }))
}
