// Stand-in for the outside exception store: a throwable and its causes become exception objects with
// stable ids (equal exceptions share one), and everything stored becomes one exception data object.
package com.torronix.scan.plugin.internal.pkgb.pkga

import java.lang.{Long => JLong}
import java.util

import com.torronix.scan.plugin.internal.ids.IdRegistry
import com.torronix.scan.plugin.internal.pkgb.pkge

import scala.collection.JavaConverters._

abstract class a[E, D, ST, SF](exceptionStore: IdRegistry[E], stackTraces: pkge.b[ST, SF, _, _ <: pkge.a[ST, SF]]) {

  def a(t: Throwable): util.Map[String, String]

  def b(t: Throwable): util.List[_ <: Throwable]

  def c(t: Throwable): String

  def b(exceptions: util.Map[JLong, _ <: E], stackTraces: util.Map[JLong, _ <: ST], stackFrames: util.Map[JLong, _ <: SF]): D

  def b(className: String, message: String, stackTrace: Long, causes: util.List[JLong], metadata: util.Map[String, String], classLevelAnnotations: util.List[String]): E

  /** Stores the throwable with its causes (a cycle of causes stops at the repeat) and gives its id. */
  def idOf(t: Throwable): Long = synchronized(idOf(t, Set.empty))

  private def idOf(t: Throwable, seen: Set[Throwable]): Long = {
    val causes = b(t).asScala.filterNot(seen.contains).map(c => JLong.valueOf(idOf(c, seen + t))).asJava
    val trace = stackTraces.idOf(t)
    exceptionStore.register(b(t.getClass.getName, c(t), trace, causes, a(t), util.Collections.emptyList[String])).id
  }

  /** All stored exceptions with their traces and frames, or null when nothing was stored. */
  def allExceptions: D = synchronized {
    if (exceptionStore.isEmpty) null.asInstanceOf[D]
    else {
      val exceptions = new util.TreeMap[JLong, E]
      exceptionStore.asMap.asScala.foreach { case (e, id) => exceptions.put(id, e) }
      val collection = stackTraces.collection
      b(exceptions, collection.stackTraces, collection.stackFrames)
    }
  }
}
