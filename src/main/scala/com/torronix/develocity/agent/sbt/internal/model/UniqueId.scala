/*
 * Wraps a string id and throws IllegalArgumentException on construction unless some part of the
 * string matches IdGenerator's pattern.
 */
package com.torronix.develocity.agent.sbt.internal.model

import com.torronix.develocity.agent.sbt.internal.pkge.IdGenerator

case class UniqueId(value: String) {
  require(IdGenerator.getIdPattern.findFirstIn(value).isDefined, s"Invalid unique id: $value")
}
