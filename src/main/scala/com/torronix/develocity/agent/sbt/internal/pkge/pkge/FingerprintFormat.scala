/*
 * Serialises sbt test fingerprints as a JSON object tagged by a fingerprintType field, either
 * "annotated" or "subclass", with the fields of that kind beside it. Writing matches on the sbt
 * interface types. Reading uses the tag to choose which fields to read and rebuilds the value as
 * one of IncrementalTestOutput's fingerprint classes, imported here under shorter aliases.
 */
package com.torronix.develocity.agent.sbt.internal.pkge.pkge

import com.torronix.develocity.agent.sbt.internal.pkge.pkge.IncrementalTestOutput.{DevelocityAnnotatedFingerprint => AnnotatedTestFingerprint}
import com.torronix.develocity.agent.sbt.internal.pkge.pkge.IncrementalTestOutput.{DevelocitySubclassFingerprint => SubclassTestFingerprint}
import sjsonnew.Builder
import sjsonnew.JsonFormat
import sjsonnew.Unbuilder

final class FingerprintFormat extends JsonFormat[sbt.testing.Fingerprint] {
  import sjsonnew.BasicJsonProtocol._

  override def read[J](jsOpt: Option[J], unbuilder: Unbuilder[J]): sbt.testing.Fingerprint = {
    jsOpt match {
      case Some(js) =>
        unbuilder.beginObject(js)
        // The tag is read first because it decides which other fields exist. For example,
        // {"fingerprintType":"subclass","isModule":false,"superclassName":"X","requireNoArgConstructor":true}
        // becomes SubclassTestFingerprint(false, "X", true).
        val fprintType = unbuilder.readField[String]("fingerprintType")
        // Any tag other than the two that write produces throws a MatchError, and endObject is
        // then not reached.
        val fprint = fprintType match {
          case "annotated" =>
            val isModule = unbuilder.readField[Boolean]("isModule")
            val annotationName = unbuilder.readField[String]("annotationName")
            new AnnotatedTestFingerprint(isModule, annotationName)
          case "subclass" =>
            val isModule = unbuilder.readField[Boolean]("isModule")
            val superclassName = unbuilder.readField[String]("superclassName")
            val requireNoArgConstructor = unbuilder.readField[Boolean]("requireNoArgConstructor")
            new SubclassTestFingerprint(isModule, superclassName, requireNoArgConstructor)
        }
        unbuilder.endObject()
        fprint
      case None =>
        throw new IllegalArgumentException("Expected JSON string but found None")
    }
  }

  override def write[J](obj: sbt.testing.Fingerprint, builder: Builder[J]): Unit = {
    builder.beginObject()
    // A fingerprint that implements neither AnnotatedFingerprint nor SubclassFingerprint throws a
    // MatchError after the object has already been begun.
    obj match {
      case annotated: sbt.testing.AnnotatedFingerprint =>
        builder.addField("fingerprintType", "annotated")
        builder.addField("isModule", annotated.isModule)
        builder.addField("annotationName", annotated.annotationName())
      case subclass: sbt.testing.SubclassFingerprint =>
        builder.addField("fingerprintType", "subclass")
        builder.addField("isModule", subclass.isModule)
        builder.addField("superclassName", subclass.superclassName())
        builder.addField(
          "requireNoArgConstructor",
          subclass.requireNoArgConstructor()
        )
    }
    builder.endObject()
  }
}
