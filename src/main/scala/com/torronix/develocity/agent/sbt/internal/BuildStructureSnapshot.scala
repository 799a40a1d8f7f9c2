/*
 * Holds selected values from an sbt build structure and lists every project across all loaded
 * build units, each paired with its ProjectRef.
 */
package com.torronix.develocity.agent.sbt.internal

import java.net.URI

import sbt._
import sbt.Def.{Compiled, ScopedKey}
import sbt.internal.LoadedBuildUnit
import sbt.internal.util.Settings

// Holds APIs from BuildStructure
final class BuildStructureSnapshot(val units: Map[URI, LoadedBuildUnit],
                                   val root: URI,
                                   val data: Settings[Scope],
                                   val taskToKey: Map[Task[_], ScopedKey[Task[_]]],
                                   val delegates: Scope => Seq[Scope],
                                   val compiled: Map[ScopedKey[_], Compiled[_]]) {

  /**
   * Pairs each resolved project with a ProjectRef built from its build unit's URI and its project
   * id.
   */
  def allProjects: Seq[(ResolvedProject, ProjectRef)] = mapProjects { (build, p) => p -> ProjectRef(build, p.id) }

  /**
   * Applies f to every project of every unit into one indexed sequence, following the iteration
   * order of the units map.
   */
  private def mapProjects[A](f: (URI, ResolvedProject) => A): Seq[A] =
    units.iterator.flatMap { case (uri, unit) => unit.projects.map(p => f(uri, p)) }.toIndexedSeq
}
