/*
 * Maps sbt's Tests.Output to a JSON object with overall, results and summaries fields. The overall
 * TestResult is written as a string through TestJsonFormats.testResultFormat. Each entry in the
 * results map goes through SuiteResultFormat under its string key, and summaries go through
 * SummaryFormat.
 */
package com.torronix.develocity.agent.sbt.internal.pkge.pkge

import sbt.protocol.testing.TestResult
import sbt.SuiteResult
import sbt.Tests.Output
import sbt.Tests.{Summary => TestSummary}
import sjsonnew.Builder
import sjsonnew.JsonFormat
import sjsonnew.Unbuilder

import scala.{List => ScalaList}

final class OutputFormat extends JsonFormat[Output] {
  override def read[J](jsOpt: Option[J], unbuilder: Unbuilder[J]): Output = {
    jsOpt match {
      case Some(js) =>
        unbuilder.beginObject(js)
        val output = Output(
          unbuilder.readField[TestResult]("overall")(sjsonnew.BasicJsonProtocol.isoStringFormat(TestJsonFormats.testResultFormat)),
          unbuilder.readField[Map[String, SuiteResult]]("results")(sjsonnew.BasicJsonProtocol.mapFormat(sjsonnew.BasicJsonProtocol.StringJsonKeyFormat, TestJsonFormats.suiteResultFormat)),
          unbuilder.readField[ScalaList[TestSummary]]("summaries")(sjsonnew.BasicJsonProtocol.listFormat(TestJsonFormats.summaryFormat))
        )
        unbuilder.endObject()
        output
      case None =>
        // As with the other object formats, no value at all throws instead of producing an empty
        // Output.
        throw new IllegalArgumentException("Expected JSON object but found None")
    }
  }

  override def write[J](output: Output, builder: Builder[J]): Unit = {
    builder.beginObject()
    builder.addField("overall", output.overall)(sjsonnew.BasicJsonProtocol.isoStringFormat(TestJsonFormats.testResultFormat))
    // The results field holds output.events, the map from string key to SuiteResult.
    builder.addField("results", output.events)(sjsonnew.BasicJsonProtocol.mapFormat(sjsonnew.BasicJsonProtocol.StringJsonKeyFormat, TestJsonFormats.suiteResultFormat))
    // Summaries are written with iterableFormat but read with listFormat; both use a JSON array,
    // so read gets a List back.
    builder.addField("summaries", output.summaries)(sjsonnew.BasicJsonProtocol.iterableFormat(TestJsonFormats.summaryFormat))
    builder.endObject()
  }
}
