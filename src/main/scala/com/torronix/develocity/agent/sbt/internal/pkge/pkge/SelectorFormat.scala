/*
 * Serialises the five sbt test selector kinds as a JSON object. Its type field holds the
 * selector's class name and its other fields hold that kind's strings. write picks the type by
 * matching the instance, and read reads type first to decide which fields follow. The type strings
 * and field names in the two matches must therefore stay identical.
 */
package com.torronix.develocity.agent.sbt.internal.pkge.pkge

import sbt.testing.NestedSuiteSelector
import sbt.testing.NestedTestSelector
import sbt.testing.Selector
import sbt.testing.SuiteSelector
import sbt.testing.TestSelector
import sbt.testing.TestWildcardSelector
import sjsonnew.Builder
import sjsonnew.JsonFormat
import sjsonnew.Unbuilder

final class SelectorFormat extends JsonFormat[Selector] {
  import sjsonnew.BasicJsonProtocol._

  override def read[J](jsOpt: Option[J], unbuilder: Unbuilder[J]): Selector = {
    jsOpt match {
      case Some(js) =>
        unbuilder.beginObject(js)
        val selectorType = unbuilder.readField[String]("type")
        // An unknown type string throws a MatchError before endObject runs.
        val selector = selectorType match {
          // A suite selector carries no fields beyond type, e.g. {"type":"SuiteSelector"}.
          case "SuiteSelector" => new SuiteSelector()
          case "TestSelector"  => new TestSelector(unbuilder.readField[String]("testName"))
          case "NestedSuiteSelector" =>
            new NestedSuiteSelector(unbuilder.readField[String]("suiteId"))
          case "NestedTestSelector" =>
            // Nested test selectors need both strings, e.g.
            // {"type":"NestedTestSelector","suiteId":"a","testName":"b"} gives
            // NestedTestSelector("a", "b").
            new NestedTestSelector(
              unbuilder.readField[String]("suiteId"),
              unbuilder.readField[String]("testName")
            )
          case "TestWildcardSelector" =>
            new TestWildcardSelector(unbuilder.readField[String]("testWildcard"))
        }
        unbuilder.endObject()
        selector
      case None =>
        throw new IllegalArgumentException("Expected JSON object but found None")
    }
  }

  override def write[J](obj: Selector, builder: Builder[J]): Unit = {
    builder.beginObject()
    // A Selector of any class other than these five throws a MatchError after beginObject.
    obj match {
      case _: SuiteSelector =>
        builder.addField("type", "SuiteSelector")
      case testSelector: TestSelector =>
        builder.addField("type", "TestSelector")
        builder.addField("testName", testSelector.testName())
      case nestedSuiteSelector: NestedSuiteSelector =>
        builder.addField("type", "NestedSuiteSelector")
        builder.addField("suiteId", nestedSuiteSelector.suiteId())
      case nestedTestSelector: NestedTestSelector =>
        builder.addField("type", "NestedTestSelector")
        builder.addField("suiteId", nestedTestSelector.suiteId())
        builder.addField("testName", nestedTestSelector.testName())
      case testWildcardSelector: TestWildcardSelector =>
        builder.addField("type", "TestWildcardSelector")
        builder.addField("testWildcard", testWildcardSelector.testWildcard())
    }
    builder.endObject()
  }
}
