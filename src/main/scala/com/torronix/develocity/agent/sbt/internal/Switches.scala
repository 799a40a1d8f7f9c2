/*
 * Holds the build flags as an immutable value. isPublishEnabled is true only when not offline.
 * entries exposes all flags as a Java string map.
 */
package com.torronix.develocity.agent.sbt.internal

private [internal]case class Switches(
  useCoursier: Boolean,
  offline: Boolean,
  turbo: Boolean,
  parallelExecution: Boolean,
  semanticdbEnabled: Boolean,
  interactiveMode: Boolean
) {
  /** Offline builds publish nothing. */
  def isPublishEnabled: Boolean = !offline

  // A LinkedHashMap keeps insertion order, so keys run useCoursier, offline, turbo,
  // parallelExecution, semanticdbEnabled, interactiveMode, with values "true" or "false"; each
  // call builds a new map.
  def entries: java.util.Map[String, String] = {
    val map = new java.util.LinkedHashMap[String, String]
    Seq("useCoursier" -> useCoursier, "offline" -> offline, "turbo" -> turbo, "parallelExecution" -> parallelExecution,
      "semanticdbEnabled" -> semanticdbEnabled, "interactiveMode" -> interactiveMode).foreach { case (k, v) => map.put(k, v.toString) }
    map
  }
}
