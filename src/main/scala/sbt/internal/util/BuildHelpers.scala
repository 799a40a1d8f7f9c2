package sbt.internal.util

import sbt.Def.{Compiled, ScopedKey}
import sbt.Task
import sbt.internal.BuildStructure

/** The compiled settings of a build, by key. */
object h {
  def a(structure: BuildStructure): Map[ScopedKey[_], Compiled[_]] = structure.compiledMap
}

/** All keys a key depends on, directly or through other keys. */
object c {
  def a(compiled: Map[ScopedKey[_], Compiled[_]])(key: ScopedKey[_]): Set[ScopedKey[_]] = {
    @annotation.tailrec
    def visit(pending: List[ScopedKey[_]], seen: Set[ScopedKey[_]]): Set[ScopedKey[_]] = pending match {
      case Nil => seen
      case k :: rest =>
        val next = compiled.get(k).toList.flatMap(_.dependencies).filterNot(seen.contains)
        visit(next ++ rest, seen ++ next)
    }
    visit(List(key), Set.empty)
  }
}

/** The kind of work a task does: Pure, Mapped, FlatMapped, Join, Selected or DependsOn. */
object g {
  def a(task: Task[_]): String = task.work.getClass.getSimpleName
}
