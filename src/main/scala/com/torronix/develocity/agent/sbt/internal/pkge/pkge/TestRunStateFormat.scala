/*
 * Persists IncrementalTestOutput as a JSON object with previous, events and underlying fields. The
 * previous field nests a whole earlier state through TestJsonFormats.stateFormat, so a chain of
 * states is stored as recursively nested objects. Events map string keys to lists of events
 * through EventFormat, and underlying holds the sbt Tests.Output through OutputFormat.
 */
package com.torronix.develocity.agent.sbt.internal.pkge.pkge

import com.torronix.develocity.agent.sbt.internal.pkge.pkge.IncrementalTestOutput.TestEvent
import sbt.Tests.{Output => TestOutput}
import sjsonnew.Builder
import sjsonnew.JsonFormat
import sjsonnew.Unbuilder

import scala.{List => ScalaList}

final class TestRunStateFormat extends JsonFormat[IncrementalTestOutput]  {
  override def read[J](jsOpt: Option[J], unbuilder: Unbuilder[J]): IncrementalTestOutput = {
    jsOpt match {
      case Some(js) =>
        unbuilder.beginObject(js)
        // The list format yields List[Event], and the cast to List[TestEvent] is unchecked because
        // of erasure. It holds because EventFormat.read always builds TestEvent instances.
        val state = IncrementalTestOutput(
          unbuilder.readField[Option[IncrementalTestOutput]]("previous")(sjsonnew.BasicJsonProtocol.optionFormat(TestJsonFormats.stateFormat)),
          unbuilder.readField[Map[String, ScalaList[TestEvent]]]("events")(sjsonnew.BasicJsonProtocol.mapFormat(sjsonnew.BasicJsonProtocol.StringJsonKeyFormat, sjsonnew.BasicJsonProtocol.listFormat(TestJsonFormats.eventFormat).asInstanceOf[JsonFormat[ScalaList[TestEvent]]])),
          unbuilder.readField[TestOutput]("underlying")(TestJsonFormats.outputFormat)
        )
        unbuilder.endObject()
        state
      case None =>
        // Here no value is not an error: it yields the empty default state from TestJsonFormats.
        TestJsonFormats.state
    }
  }

  override def write[J](state: IncrementalTestOutput, builder: Builder[J]): Unit = {
    builder.beginObject()
    // The previous state is written with this same format, so each earlier level adds one nested
    // object; None ends the chain.
    builder.addField("previous", state.previous)(sjsonnew.BasicJsonProtocol.optionFormat(TestJsonFormats.stateFormat))
    builder.addField("events", state.events)(sjsonnew.BasicJsonProtocol.mapFormat(sjsonnew.BasicJsonProtocol.StringJsonKeyFormat, sjsonnew.BasicJsonProtocol.listFormat(TestJsonFormats.eventFormat)))
    builder.addField("underlying", state.underlying)(TestJsonFormats.outputFormat)
    builder.endObject()
  }
}
