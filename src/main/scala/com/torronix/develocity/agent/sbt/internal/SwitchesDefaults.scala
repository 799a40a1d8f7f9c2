/*
 * Supplies a Switches value with every flag false, so offline is false and isPublishEnabled is
 * true.
 */
package com.torronix.develocity.agent.sbt.internal

private [internal] object SwitchesDefaults extends Serializable {
  val defaults: Switches =
    Switches(
      useCoursier = false,
      offline = false,
      turbo = false,
      parallelExecution = false,
      semanticdbEnabled = false,
      interactiveMode = false
    )
}
