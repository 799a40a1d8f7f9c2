// Stand-in for the outside stack trace store: frames and traces get stable ids, equal traces share
// one id; subclasses create the trace, frame and collection objects.
package com.torronix.scan.plugin.internal.pkgb.pkge

import java.io.File
import java.lang.{Long => JLong}
import java.util

import com.torronix.scan.plugin.internal.fileref.mapping.RootRefMapping
import com.torronix.scan.plugin.internal.ids.IdRegistry
import com.torronix.scan.plugin.internal.ids.IdRegistries
import com.torronix.scan.plugin.internal.refs.hashable.HashableRef

import scala.collection.JavaConverters._

/** The stored stack traces and frames, by id. */
class a[ST, SF](val stackTraces: util.Map[JLong, _ <: ST], val stackFrames: util.Map[JLong, _ <: SF])

abstract class b[ST, SF, FR, C <: a[ST, SF]](fileRefs: RootRefMapping[_, FR], traceStore: IdRegistry[ST]) {
  private val frameStore: IdRegistry[SF] = IdRegistries.newRegistry[SF]

  protected def a(file: HashableRef[FR], className: String): String

  def b(stackTraces: util.Map[JLong, _ <: ST], stackFrames: util.Map[JLong, _ <: SF]): C

  def b(declaringClass: String, method: String, file: String, line: Int, fileRef: HashableRef[FR]): SF

  def b(frames: util.List[JLong]): ST

  /** Stores the trace of the throwable and gives its id. */
  def idOf(t: Throwable): Long = synchronized {
    val frameIds = t.getStackTrace.toList.map { e =>
      val fileRef = fileRefs.mapFile(new File(Option(e.getFileName).getOrElse("")))
      JLong.valueOf(frameStore.register(b(a(fileRef, e.getClassName), e.getMethodName, e.getFileName, e.getLineNumber, fileRef)).id)
    }
    traceStore.register(b(frameIds.asJava)).id
  }

  def isEmpty: Boolean = traceStore.isEmpty

  /** Everything stored so far. */
  def collection: C = synchronized(b(byId(traceStore), byId(frameStore)))

  private def byId[T](store: IdRegistry[T]): util.Map[JLong, T] = {
    val map = new util.TreeMap[JLong, T]
    store.asMap.asScala.foreach { case (value, id) => map.put(id, value) }
    map
  }
}
