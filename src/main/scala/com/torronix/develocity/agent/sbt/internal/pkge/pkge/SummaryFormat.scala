/*
 * Reads and writes sbt's Tests.Summary as a JSON object with two string fields, name and
 * summaryText. OutputFormat uses it for the summaries list.
 */
package com.torronix.develocity.agent.sbt.internal.pkge.pkge

import sbt.Tests.Summary
import sbt.Tests.{Summary => TestSummary}
import sjsonnew.Builder
import sjsonnew.JsonFormat
import sjsonnew.Unbuilder

final class SummaryFormat extends JsonFormat[Summary] {
  import sjsonnew.BasicJsonProtocol._

  override def read[J](jsOpt: Option[J], unbuilder: Unbuilder[J]): Summary = {
    jsOpt match {
      case Some(js) =>
        unbuilder.beginObject(js)
        // Both fields are read as required strings and passed positionally as name then
        // summaryText.
        val summary = TestSummary(
          unbuilder.readField[String]("name"),
          unbuilder.readField[String]("summaryText")
        )
        unbuilder.endObject()
        summary
      // A missing value throws rather than yielding an empty summary.
      case None =>
        throw new IllegalArgumentException("Expected JSON object but found None")
    }
  }

  override def write[J](summary: Summary, builder: Builder[J]): Unit = {
    builder.beginObject()
    builder.addField("name", summary.name)
    builder.addField("summaryText", summary.summaryText)
    builder.endObject()
  }
}
