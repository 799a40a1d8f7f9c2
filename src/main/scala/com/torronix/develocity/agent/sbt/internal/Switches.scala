package com.torronix.develocity.agent.sbt.internal

// Flag snapshot held by the plugin context; interactiveMode alone decides isEnabled there.
private [internal]case class Switches(
  useCoursier: Boolean,
  offline: Boolean,
  turbo: Boolean,
  parallelExecution: Boolean,
  semanticdbEnabled: Boolean,
  interactiveMode: Boolean
)
