/*
 * Builds a build-scan task-details record for one sbt scoped key from a build-structure snapshot
 * and three maps prepared by the factory: flattened dependencies, keys grouped by attribute key,
 * and the inverted dependents map. discoverTaskDetails resolves the defining scope, then gathers
 * source positions, sibling scopes, delegates, dependencies and dependents. Every key collection
 * becomes a list of numeric ids through the scoped key resolver. Any non-fatal failure is logged
 * at debug level and yields None.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.tasks

import java.nio.file.Paths

import com.torronix.develocity.agent.sbt.internal.BuildStructureSnapshot
import com.torronix.develocity.agent.sbt.internal.buildscan.tasks.TaskDetailsExtractorFactory.getDefaultLimit
import com.torronix.develocity.agent.sbt.internal.model.ScopedKeyResolver
import com.torronix.develocity.agent.sbt.internal.service.FileRefMapping
import com.torronix.scan.eventmodel.sbt.file.{SbtFileRefRootType_1, SbtFileRef_1_0}
import com.torronix.scan.eventmodel.sbt.task.{SbtSourcePosition_1_0, SbtSourceRef_1_0, SbtTaskDetails_1_0}
import sbt.internal.util._
import sbt.util.Logger
import sbt.{Scope, Def}

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

class TaskDetailsExtractor(structure: BuildStructureSnapshot,
                           logger: Logger,
                           flattened: Map[Def.ScopedKey[_], Def.Flattened],
                           scopesByKey: Map[AttributeKey[_], Iterable[Def.ScopedKey[_]]],
                           reversed: Map[Def.ScopedKey[_], Iterable[Def.ScopedKey[_]]],
                           fileRefFactory: FileRefMapping,
                           uniqueProjectRefs: ScopedKeyResolver) {

  def discoverTaskDetails(scopedKey: Def.ScopedKey[_]): Option[SbtTaskDetails_1_0] = try {
    val scope = scopedKey.scope
    val key = scopedKey.key

    val definingScope = structure.data.definingScope(scope, key)
    // When no defining scope is found, the requested key itself is used for the source and
    // transitive lookups.
    val definingScoped = definingScope.map(s => Def.ScopedKey(s, key)).getOrElse(scopedKey)

    val source = structure.compiled.get(definingScoped)
      .flatMap { c =>
        val sp = c.settings.flatMap(s => toSourcePositions(s.pos))
        // The flag is true only if every setting yielded a file position, so 3 settings with 2
        // file positions gives false. Positions are deduplicated, but the count compared is taken
        // before deduplication.
        if (sp.nonEmpty) Some(new SbtSourceRef_1_0(sp.distinct.asJava, sp.size == c.settings.size))
        else None
      }

    // These are the other scopes of the same attribute key, with the requested scope left out.
    val otherScopes = scopesByKey.get(key)
      .map(_.filter(differsInScope(scope)))
      .getOrElse(Iterable.empty)

    // Direct dependencies are looked up under the requested key, not the defining one.
    val directDependencies = flattened.get(scopedKey)
      .map(_.dependencies.toSet[Def.ScopedKey[_]])
      .getOrElse(Set.empty)

    val transitiveDependencies = c.a(structure.compiled)(definingScoped)

    val directDependents = reversed.getOrElse(scopedKey, Iterable.empty)

    // A direct dependent is kept only if the collection c.a returns for it contains the defining
    // key.
    val transitiveDependents = directDependents.filter(reachesDefiningKey(definingScoped)).toSet

    val details = new SbtTaskDetails_1_0(
      key.description.orNull,
      source.orNull,
      toJavaList(directDependencies),
      toJavaList(transitiveDependencies),
      toJavaList(directDependents),
      toJavaList(transitiveDependents),
      toJavaList(delegateScopesOf(scopedKey), nullable = false, sorted = false),
      toJavaList(otherScopes, limit = getDefaultLimit)
    )

    Some(details)
  } catch {
    case NonFatal(_) =>
      logger.debug(s"Unable to discover $scopedKey task details")
      None
  }

  private def toSourcePositions(position: SourcePosition): List[SbtSourcePosition_1_0] = position match {
    case filePosition: FilePosition =>
      val spath = Paths.get(filePosition.path)
      // absolute paths are mapped through the file ref factory, relative ones are source-root relative
      val sourceRef: SbtFileRef_1_0 =
        if (spath.isAbsolute) fileRefFactory.resolve(spath).fileRef
        else new SbtFileRef_1_0(SbtFileRefRootType_1.SOURCE, filePosition.path)
      List(new SbtSourcePosition_1_0(sourceRef, filePosition.startLine))
    // Positions other than file positions add nothing, which also clears the completeness flag
    // above.
    case _ => List.empty
  }

  private def differsInScope(scope: Scope)(sk: Def.ScopedKey[_]): Boolean = {
    sk.scope != scope
  }

  private def reachesDefiningKey(definingScoped: Def.ScopedKey[_])(r: Def.ScopedKey[_]): Boolean = {
    c.a(structure.compiled)(r).contains(definingScoped)
  }

  private def scopedKeyId(sk: Def.ScopedKey[_]): Long = {
    uniqueProjectRefs.getTaskIds.idOf(
      uniqueProjectRefs.getResolver.scopedTaskRef(sk)
    )
  }

  private def delegateScopesOf(scopedKey: Def.ScopedKey[_]): Seq[Def.ScopedKey[_]] =
    structure.delegates(scopedKey.scope).map(Def.ScopedKey(_, scopedKey.key))

  private def toJavaList(keys: Iterable[Def.ScopedKey[_]],
                         nullable: Boolean = true,
                         sorted: Boolean = true,
                         limit: Option[Int] = None): java.util.List[java.lang.Long] = {
    // With nullable set, an empty collection becomes null instead of an empty list.
    if (nullable && keys.isEmpty) {
      null.asInstanceOf[java.util.List[java.lang.Long]]
    } else {
      // The limit is applied before sorting, so the first keys in iteration order are kept, not
      // the smallest ids.
      val limitedKeys = limit.map(keys.take).getOrElse(keys)
      val values = limitedKeys.map(scopedKeyId).map(Long.box).toList
      if (sorted) values.sorted.asJava else values.asJava
    }
  }
}
