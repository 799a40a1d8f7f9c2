package com.torronix.develocity.agent.sbt.internal.model

case class UniqueId(value: String) {
  // Any substring match passes; otherwise construction throws IllegalArgumentException.
  require(IdGenerator.instance.getIdPattern.findFirstIn(value).isDefined, s"Invalid unique id: $value")
}
