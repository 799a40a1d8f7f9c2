/*
 * Copies the parts of an sbt BuildStructure the plugin reads into a BuildStructureSnapshot. It
 * also offers an empty snapshot with no units, settings, task keys, delegates or compiled entries.
 */
package com.torronix.develocity.agent.sbt.internal

import java.net.URI

import sbt._
import sbt.internal.BuildStructure

object BuildStructureFactory {

  def fromBuildStructure(structure: BuildStructure): BuildStructureSnapshot = {
    import structure._
    new BuildStructureSnapshot(units, root, data, index.taskToKey, delegates, sbt.internal.util.h.a(structure))
  }

  val empty: BuildStructureSnapshot = new BuildStructureSnapshot(
    units = Map.empty,
    root = new URI(""),
    data = Def.empty(_ => Nil),
    taskToKey = Map.empty,
    delegates = _ => Nil,
    compiled = Map.empty
  )
}
