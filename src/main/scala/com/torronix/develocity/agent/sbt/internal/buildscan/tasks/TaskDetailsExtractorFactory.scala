package com.torronix.develocity.agent.sbt.internal.buildscan.tasks

import com.torronix.develocity.agent.sbt.internal.PluginContext
import com.torronix.develocity.agent.sbt.internal.{model, service}
import com.torronix.develocity.agent.sbt.internal.buildscan.tasks
import sbt.Def.{Flattened, ScopedKey}
import sbt.Def

import scala.collection.mutable

object TaskDetailsExtractorFactory {

  /**
   * Caps the other-scopes id list at 10 entries.
   */
  private val defaultLimit: Option[Int] = Some(10)

  /**
    * Suggested default maximum number of items for task properties that may contain large number of entries.
    */
  def getDefaultLimit: Option[Int] = defaultLimit

  def createExtractor(ctx: PluginContext,
                      fileRefFactory: service.FileRefMapping,
                      uniqueProjectRefs: model.ScopedKeyResolver): TaskDetailsExtractor = {
    val structure = ctx.getCoreProvider
    // Computed once and shared by the key grouping, the extractor and the inverted map.
    val flattened = Def.flattenLocals(structure.compiled)
    new tasks.TaskDetailsExtractor(structure, ctx.getLogger, flattened, flattened.keys.groupBy(_.key), buildDependentsMap(flattened), fileRefFactory,
      uniqueProjectRefs)
  }

  // inverts the dependency graph: each dependency maps to the keys depending on it
  private def buildDependentsMap(cMap: Map[ScopedKey[_], Flattened]): Map[ScopedKey[_], Iterable[ScopedKey[_]]] = {
    val result = mutable.Map.empty[ScopedKey[_], mutable.Set[ScopedKey[_]]]

    for (
      (key, flattened) <- cMap;
      dep <- flattened.dependencies
    ) {
      // Sets collapse duplicate dependency edges; keys nothing depends on never get an entry.
      result.getOrElseUpdate(dep, mutable.Set.empty) += key
    }

    // Only the outer map is immutable; the inner sets stay mutable.
    result.toMap
  }

}
