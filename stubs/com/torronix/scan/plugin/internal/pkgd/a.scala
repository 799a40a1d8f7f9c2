// Stand-in for the outside event writer: serializes each event with the serializer of its class and
// writes it to the spool in stream order; reserved slots hold back the events after them until they
// are committed.
package com.torronix.scan.plugin.internal.pkgd

import com.torronix.scan.plugin.internal.events.time.Timestamp
import com.torronix.scan.plugin.internal.events.{EventHolder, EventSink}

import scala.collection.mutable

class a(spool: pkgc.b, serializerFor: Class[_] => AnyRef => String) extends EventSink {

  private final class Slot(val timestamp: Timestamp) {
    var line: Option[String] = None
  }

  private val pending = mutable.Queue.empty[Slot]
  private val serializers = mutable.Map.empty[Class[_], AnyRef => String]

  private def render(timestamp: Timestamp, event: AnyRef): String = {
    val serializer = serializers.getOrElseUpdate(event.getClass, serializerFor(event.getClass))
    timestamp.millis + " " + serializer(event)
  }

  override def emit(timestamp: Timestamp, event: AnyRef): Unit = synchronized {
    val slot = new Slot(timestamp)
    slot.line = Some(render(timestamp, event))
    pending.enqueue(slot)
    flush()
  }

  override def reserve[T <: AnyRef](timestamp: Timestamp): EventHolder[T] = synchronized {
    val slot = new Slot(timestamp)
    pending.enqueue(slot)
    new EventHolder[T] {
      override def commit(event: T): Unit = a.this.synchronized {
        if (slot.line.isEmpty) {
          slot.line = Some(render(slot.timestamp, event))
          flush()
        }
      }
    }
  }

  private def flush(): Unit =
    while (pending.nonEmpty && pending.head.line.isDefined) spool.write(pending.dequeue().line.get)
}
