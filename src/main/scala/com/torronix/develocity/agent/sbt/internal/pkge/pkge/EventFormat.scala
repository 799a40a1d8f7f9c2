/*
 * Converts sbt test events to and from a flat JSON object with six fields. The fingerprint,
 * selector, status and throwable fields are handed to the shared formats in TestJsonFormats.
 * Reading always rebuilds the event as an IncrementalTestOutput.TestEvent, whatever Event class
 * was written.
 */
package com.torronix.develocity.agent.sbt.internal.pkge.pkge

import com.torronix.develocity.agent.sbt.internal.pkge.pkge.IncrementalTestOutput.TestEvent
import sjsonnew.Builder
import sjsonnew.JsonFormat
import sjsonnew.Unbuilder

final class EventFormat extends JsonFormat[sbt.testing.Event] {
  import sjsonnew.BasicJsonProtocol._

  override def read[J](jsOpt: Option[J], unbuilder: Unbuilder[J]): sbt.testing.Event = {
    jsOpt match {
      case Some(js) =>
        unbuilder.beginObject(js)
        // The six fields go into TestEvent's constructor in this argument order. Status passes
        // through an IsoString, so it is stored as the status's string form and parsed back
        // through TestJsonFormats.statusFormat.
        val event = new TestEvent(
          unbuilder.readField[String]("fullyQualifiedName"),
          unbuilder.readField[sbt.testing.Fingerprint]("fingerprint")(TestJsonFormats.fingerprintFormat),
          unbuilder.readField[sbt.testing.Selector]("selector")(TestJsonFormats.selectorFormat),
          unbuilder.readField[sbt.testing.Status]("status")(sjsonnew.BasicJsonProtocol.isoStringFormat(TestJsonFormats.statusFormat)),
          unbuilder.readField[sbt.testing.OptionalThrowable]("throwable")(TestJsonFormats.optionalThrowableFormat),
          unbuilder.readField[Long]("duration")
        )
        unbuilder.endObject()
        event
      // A missing value is rejected here, whereas OptionalThrowableFormat and TestRunStateFormat
      // fall back to empty values.
      case None =>
        throw new IllegalArgumentException("Expected JSON object but found None")
    }
  }

  /**
   * Uses the same field names read expects; any Event implementation is accepted and only its
   * accessor values are kept.
   */
  override def write[J](event: sbt.testing.Event, builder: Builder[J]): Unit = {
    builder.beginObject()
    builder.addField("fullyQualifiedName", event.fullyQualifiedName())
    builder.addField("fingerprint", event.fingerprint())(TestJsonFormats.fingerprintFormat)
    builder.addField("selector", event.selector())(TestJsonFormats.selectorFormat)
    builder.addField("status", event.status())(sjsonnew.BasicJsonProtocol.isoStringFormat(TestJsonFormats.statusFormat))
    builder.addField("throwable", event.throwable())(TestJsonFormats.optionalThrowableFormat)
    builder.addField("duration", event.duration())
    builder.endObject()
  }
}
