/*
 * Converts sbt's SuiteResult to and from a JSON object. The object holds the suite's result, seven
 * per-outcome counts and its throwables. The result is stored as a string through
 * TestJsonFormats.testResultFormat, the counts as plain integers, and the throwables as an array
 * through sjsonnew's throwableFormat.
 */
package com.torronix.develocity.agent.sbt.internal.pkge.pkge

import sbt.protocol.testing.TestResult
import sbt.SuiteResult
import sjsonnew.Builder
import sjsonnew.JsonFormat
import sjsonnew.Unbuilder

final class SuiteResultFormat extends JsonFormat[SuiteResult] {
  import sjsonnew.BasicJsonProtocol._

  override def read[J](jsOpt: Option[J], unbuilder: Unbuilder[J]): SuiteResult = {
    jsOpt match {
      case Some(js) =>
        unbuilder.beginObject(js)
        // The first six arguments are positional and must stay in this order: result, passed,
        // failure, error, skipped, ignored. The last three are passed by name, so their position
        // does not matter.
        val sr = new SuiteResult(
          unbuilder.readField[TestResult]("result")(sjsonnew.BasicJsonProtocol.isoStringFormat(TestJsonFormats.testResultFormat)),
          unbuilder.readField[Int]("passedCount"),
          unbuilder.readField[Int]("failureCount"),
          unbuilder.readField[Int]("errorCount"),
          unbuilder.readField[Int]("skippedCount"),
          unbuilder.readField[Int]("ignoredCount"),
          pendingCount = unbuilder.readField[Int]("pendingCount"),
          canceledCount = unbuilder.readField[Int]("canceledCount"),
          throwables = unbuilder.readField[Seq[Throwable]]("throwables")(sjsonnew.BasicJsonProtocol.seqFormat(sjsonnew.BasicJsonProtocol.throwableFormat))
        )
        unbuilder.endObject()
        sr
      case None =>
        throw new IllegalArgumentException("Expected JSON object but found None")
    }
  }

  override def write[J](suiteResult: SuiteResult, builder: Builder[J]): Unit = {
    builder.beginObject()
    // Each count is written under the same name that read looks up, so renaming a field on one
    // side breaks reading stored results.
    builder.addField("result", suiteResult.result)(sjsonnew.BasicJsonProtocol.isoStringFormat(TestJsonFormats.testResultFormat))
    builder.addField("passedCount", suiteResult.passedCount)
    builder.addField("failureCount", suiteResult.failureCount)
    builder.addField("errorCount", suiteResult.errorCount)
    builder.addField("skippedCount", suiteResult.skippedCount)
    builder.addField("ignoredCount", suiteResult.ignoredCount)
    builder.addField("pendingCount", suiteResult.pendingCount)
    builder.addField("canceledCount", suiteResult.canceledCount)
    // Throwables use seqFormat on both sides, so an empty Seq becomes an empty array and reads
    // back as an empty Seq.
    builder.addField("throwables", suiteResult.throwables)(sjsonnew.BasicJsonProtocol.seqFormat(sjsonnew.BasicJsonProtocol.throwableFormat))
    builder.endObject()
  }
}
