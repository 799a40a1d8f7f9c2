// Stand-in for the outside id registries: values are identified by what they put into a hash spec,
// and each distinct value gets a stable id, counting from 1, the first time it is registered.
package com.torronix.scan.plugin.internal.ids

import java.util

import scala.collection.mutable

/** Collects the values that identify an object; two objects are the same when they add the same values. */
final class HashSpec {
  private val parts = mutable.ListBuffer.empty[Any]

  def add(value: Any): Unit = parts += value
  def put(value: Any): Unit = add(value)
  def append(value: Any): Unit = add(value)
  def a(value: Any): Unit = add(value)

  def identity: List[Any] = parts.toList
}

trait Hashable {
  def applyTo(spec: HashSpec): Unit
}

trait Hasher[T] {
  def hash(t: T, spec: HashSpec): Unit
}

final class Registration(val id: Long, val isNew: Boolean) {
  def a: Long = id
}

final class IdRegistry[K](hasher: Option[Hasher[K]]) {
  private val ids = mutable.LinkedHashMap.empty[Any, (K, Long)]

  private def identityOf(k: K): Any = (hasher, k) match {
    case (Some(h), _) => val spec = new HashSpec; h.hash(k, spec); spec.identity
    case (None, hashable: Hashable) => val spec = new HashSpec; hashable.applyTo(spec); spec.identity
    case _ => k
  }

  def register(k: K): Registration = synchronized {
    val identity = identityOf(k)
    ids.get(identity) match {
      case Some((_, id)) => new Registration(id, false)
      case None =>
        val id = ids.size + 1L
        ids.put(identity, (k, id))
        new Registration(id, true)
    }
  }

  def contains(k: K): Boolean = synchronized(ids.contains(identityOf(k)))

  /** The id of the value, registering it first if it is new. */
  def idOf(k: K): java.lang.Long = java.lang.Long.valueOf(register(k).id)

  def isEmpty: Boolean = synchronized(ids.isEmpty)

  /** The first registered value of each identity, with its id, in registration order. */
  def asMap: util.Map[K, java.lang.Long] = synchronized {
    val map = new util.LinkedHashMap[K, java.lang.Long]
    ids.values.foreach { case (k, id) => map.put(k, id) }
    map
  }

  def values(): util.Collection[K] = asMap.keySet

  def b(k: K): Long = register(k).id
  def c(k: K): Registration = register(k)
  def d(k: K): java.lang.Long = idOf(k)
}

object IdRegistries {
  def newRegistry[K]: IdRegistry[K] = new IdRegistry[K](None)

  def newRegistry[K](hasher: Option[Hasher[K]]): IdRegistry[K] = new IdRegistry[K](hasher)
}
