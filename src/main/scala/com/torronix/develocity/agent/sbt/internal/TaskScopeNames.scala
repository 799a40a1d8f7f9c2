package com.torronix.develocity.agent.sbt.internal

import sbt._
import sbt.Def.Initialize
import sbt.Scope.displayMasked
import sbt.internal.util.TypeFunctions.some

/*
 * Generates the names under which Develocity labels sbt tasks, building on top of sbt's own format for scoped keys.
 *
 * The naming schema is: [project name] / [scope axes] / [task key], for example: `my-project / Test / test`
 */
object TaskScopeNames {

  def scopeDisplayName(scope: Scope): String = {
    // For high level documentation see `Scope.display`.
    val mask: ScopeMask = ScopeMask(
      config = scope.config.toOption.isDefined,
      task = scope.task.toOption.isDefined,
      extra = scope.extra.toOption.isDefined
    )
    var s = displayMasked(scope, " ", (_: Reference) match {
      case ProjectRef(_, project) => s"${project.trim} /"
      // Any reference that is not a ProjectRef is labelled Global.
      case _ => "Global /"
    }, mask)
    // Drops the trailing three-character separator, then trims, e.g. `my-project / Test / `
    // becomes `my-project / Test`.
    s = s.dropRight(3).trim // remove trailing slash
    s
  }

  def keyDisplayName(key: Def.ScopedKey[_]): String = {
    s"${scopeDisplayName(key.scope)} / ${key.key}"
  }

  implicit class ScopedTaskKey[T](val keyed: ScopedTaskable[T]) {
    def scopedKey: Def.ScopedKey[_] = Def.ScopedKey(keyed.scope, keyed.key)

    def toNamedTask: Initialize[Task[T]] = {
      val displayName = keyDisplayName(scopedKey)
      keyed.toTask.apply(_.named(displayName))
    }

    def mapNamed[U](f: T => U): Initialize[Task[U]] = {
      val displayName = keyDisplayName(scopedKey)
      // map yields a new task without the name, so the name is applied again to the mapped result.
      toNamedTask.map(f).apply(_.named(displayName))
    }

    def optionalNamed[U](f: T => U): Initialize[Task[Option[U]]] = {
      val displayName = keyDisplayName(scopedKey)
      // When the key is undefined this yields a task of None instead of failing, so builds without
      // the key still load.
      Def.optional(keyed.toTask) {
        case Some(t) => t.map(f).map(some.fn)
        case None => task(None)
      }.apply(_.named(displayName))
    }
  }

  implicit class InputTaskNaming[T](val inputKey: InputKey[T]) extends AnyVal {
    def inputTask(input: String): Initialize[Task[T]] =
      inputKey.toTask(input).apply(_.named(keyDisplayName(Scoped.inputScopedToKey(inputKey))))
  }
}
