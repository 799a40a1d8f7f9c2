/*
 * Stores an sbt OptionalThrowable as an object whose single throwable field is an optional
 * throwable encoded with sjsonnew's throwableFormat.
 */
package com.torronix.develocity.agent.sbt.internal.pkge.pkge

import sbt.testing.OptionalThrowable
import sjsonnew.Builder
import sjsonnew.JsonFormat
import sjsonnew.Unbuilder

final class OptionalThrowableFormat extends JsonFormat[OptionalThrowable]  {
  override def read[J](jsOpt: Option[J], unbuilder: Unbuilder[J]): OptionalThrowable = {
    // A missing value and a throwable field read as None both end in an empty OptionalThrowable,
    // so this read does not throw on None.
    jsOpt.flatMap { js =>
      unbuilder.beginObject(js)
      val throwable = unbuilder.readField[Option[Throwable]]("throwable")(sjsonnew.BasicJsonProtocol.optionFormat(sjsonnew.BasicJsonProtocol.throwableFormat))
      unbuilder.endObject()
      throwable
    }.map(t => new OptionalThrowable(t)).getOrElse(new OptionalThrowable())
  }

  override def write[J](obj: OptionalThrowable, builder: Builder[J]): Unit = {
    builder.beginObject()
    // isDefined is checked first so that an empty value is written as None rather than by calling
    // get on it.
    builder.addField("throwable", if (obj.isDefined) Some(obj.get) else None)(sjsonnew.BasicJsonProtocol.optionFormat(sjsonnew.BasicJsonProtocol.throwableFormat))
    builder.endObject()
  }
}
