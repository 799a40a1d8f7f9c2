// Stand-in for the outside event sink: build events are emitted with their timestamp; a slot can be
// reserved at one time and its event committed later, keeping its place in the stream.
package com.torronix.scan.plugin.internal.events

import com.torronix.scan.plugin.internal.events.time.Timestamp

trait EventSink {
  def emit(timestamp: Timestamp, event: AnyRef): Unit

  def reserve[T <: AnyRef](timestamp: Timestamp): EventHolder[T]

  final def a(timestamp: Timestamp, event: AnyRef): Unit = emit(timestamp, event)

  final def a[T <: AnyRef](timestamp: Timestamp): EventHolder[T] = reserve[T](timestamp)
}

trait EventHolder[T] {
  def commit(event: T): Unit
}
