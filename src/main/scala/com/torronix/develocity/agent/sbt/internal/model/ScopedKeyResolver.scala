/*
 * Gives sbt builds, projects and tasks stable numeric ids for a build scan and emits an id event
 * to the event sink the first time each build or project id is assigned. A running Task becomes a
 * TaskMetadata through TaskMetadataFactory, and TaskRefResolver turns that into a cached Hashable
 * TaskRef, either a NamedTask or a ScopedTask. Every TaskRef hashes the current reload count, so
 * the same key seen after a reload yields a different identity. At the end, findScopedKeysData
 * turns each registered task id into its sbt scope and name.
 */
package com.torronix.develocity.agent.sbt.internal.model

import java.io.File
import java.net.URI
import java.nio.file.{Path, Paths}

import com.torronix.develocity.agent.sbt.internal.buildscan.{HashableProjectRef => ProjectRefId}
import com.torronix.develocity.agent.sbt.internal.listeners.WorkerActor
import com.torronix.develocity.agent.sbt.internal.service.FileRefMapping
import com.torronix.scan.plugin.internal.events.EventSink
import com.torronix.scan.plugin.internal.events.time.Timestamp
import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0
import com.torronix.scan.eventmodel.sbt.task._
import com.torronix.scan.eventmodel.sbt.{SbtBuildId_2_0, SbtProjectId_2_0}
import com.torronix.scan.plugin.internal.ids.Hashable
import com.torronix.scan.plugin.internal.ids.IdRegistries
import com.torronix.scan.plugin.internal.ids.IdRegistry
import com.torronix.scan.plugin.internal.ids.HashSpec
import sbt.Keys._
import sbt._
import sbt.util.Logger
import java.util

/**
 * reloads is called each time a TaskRef is created, and its value goes into that ref's hash.
 * localBases maps build URIs that are not file URIs to their directories, and buildRoot is the
 * fallback when no entry matches.
 */
class ScopedKeyResolver(val reloads: () => Int,
                        buildRoot: URI,
                        localBases: Map[URI, File],
                        logger: Logger,
                        eventSink: EventSink,
                        fileRefFactory: FileRefMapping) {
  private lazy val metadataFactory: TaskMetadataFactory = new TaskMetadataFactory
  private lazy val resolver: ScopedKeyResolver#TaskRefResolver = new TaskRefResolver
  private val projectIds: IdRegistry[ProjectRefId] = IdRegistries.newRegistry
  private val buildIds: IdRegistry[HashableBuildRef] = IdRegistries.newRegistry
  /**
   * This class never registers into taskIds. It only reads the registry, in findScopedKeysData and
   * buildScopedKeysData.
   */
  private val taskIds: IdRegistry[ScopedKeyResolver#TaskRef] = IdRegistries.newRegistry
  /**
   * taskHashes and taskAliases are only read here, by findRegisteredTask, which follows a value to
   * another metadata's ref. Callers fill both maps through their getters.
   */
  private val taskHashes: util.HashMap[ScopedKeyResolver#TaskMetadata, ScopedKeyResolver#TaskMetadata] = new util.HashMap[ScopedKeyResolver#TaskMetadata, ScopedKeyResolver#TaskMetadata]
  private val taskAliases: util.HashMap[ScopedKeyResolver#TaskMetadata, ScopedKeyResolver#TaskMetadata] = new util.HashMap[ScopedKeyResolver#TaskMetadata, ScopedKeyResolver#TaskMetadata]
  /**
   * Caches the TaskRef created for each metadata, so a task's name, key or anonymous label is
   * worked out once.
   */
  private val taskRefs: util.HashMap[ScopedKeyResolver#TaskMetadata, ScopedKeyResolver#TaskRef] = new util.HashMap[ScopedKeyResolver#TaskMetadata, ScopedKeyResolver#TaskRef]

  def getMetadataFactory: TaskMetadataFactory = metadataFactory

  def getResolver: ScopedKeyResolver#TaskRefResolver = resolver

  def getProjectIds: IdRegistry[ProjectRefId] = projectIds

  def getBuildIds: IdRegistry[HashableBuildRef] = buildIds

  def getTaskIds: IdRegistry[ScopedKeyResolver#TaskRef] = taskIds

  def getTaskHashes: util.HashMap[ScopedKeyResolver#TaskMetadata, ScopedKeyResolver#TaskMetadata] = taskHashes

  def getTaskAliases: util.HashMap[ScopedKeyResolver#TaskMetadata, ScopedKeyResolver#TaskMetadata] = taskAliases

  def getTaskRefs: util.HashMap[ScopedKeyResolver#TaskMetadata, ScopedKeyResolver#TaskRef] = taskRefs

  /**
   * Registers every project in allProjects, and with it the project's build, emitting SbtBuildId
   * and SbtProjectId events for ids that are new. The thread-name check rejects callers that are
   * not on a worker thread.
   */
  def registerProjectIds(info: WorkerActor.Info, allProjects: Seq[(ResolvedProject, ProjectRef)]): Unit = {
    require(Thread.currentThread().getName.startsWith("gradle-enterprise-worker-"), "This code needs to run on the worker thread since it calls the event sink.")
    val ts: Timestamp = info.timestamp
    for ((_, projectRef) <- allProjects) {
      projectIdFor(ts, projectRef)
    }
  }

  trait TaskRef extends Hashable {
    def getScopedKeyOption: Option[Def.ScopedKey[_]]

    def getScopeOption: Option[Scope]
  }

  class TaskRefResolver {
    /**
     * ScopedTask.getScopeOption uses these keys to decide which project and config scoped tasks
     * expose a scope.
     */
    val testTaskKeys: Set[AttributeKey[_]] = Set[AttributeKey[_]](executeTests.key, testOnly.key, testQuick.key)

    def taskRefOf(task: Task[_]): ScopedKeyResolver#TaskRef = lookupTaskRef(getMetadataFactory.metadataOf(task))

    /**
     * A miss also arrives here when get returns null, since null does not match the TaskRef
     * pattern. putIfAbsent leaves any entry already stored for meta in place.
     */
    def lookupTaskRef(meta: ScopedKeyResolver#TaskMetadata): ScopedKeyResolver#TaskRef = {
      taskRefs.get(meta) match {
        case r: TaskRef => return r
        case _ =>
      }
      val taskRef: ScopedKeyResolver#TaskRef = createTaskRef(meta)
      taskRefs.putIfAbsent(meta, taskRef)
      taskRef
    }

    def scopedTaskRef(scopedKey: Def.ScopedKey[_]): ScopedKeyResolver#TaskRef = {
      // Unlike taskRefOf, this is not cached: each call builds a new ScopedTask stamped with the
      // current reload count.
      new ScopedTask(reloads(), scopedKey)
    }

    /**
     * A NamedTask has no scope, so its scope is null. A ScopedTask's scope is converted by
     * toSbtScope, which can register and emit build or project ids using ts.
     */
    def scopeAndName(ts: Timestamp, hashableTask: ScopedKeyResolver#TaskRef): (SbtScope_1_0, String) = hashableTask match {
      case n: NamedTask =>
        (null, n.name)
      case s: ScopedTask =>
        val key: Def.ScopedKey[_] = s.scopedKey
        (toSbtScope(ts, key.scope), key.key.label)
    }

    // Prefer the task's own name, then its definition key, then a registered alias, else an anonymous label.
    private def createTaskRef(meta: ScopedKeyResolver#TaskMetadata): ScopedKeyResolver#TaskRef = {
      findNamedTask(meta).orElse(findScopedTask(meta)).orElse(findRegisteredTask(meta)).getOrElse(newAnonymousTask(meta))
    }

    /**
     * Only Select and Zero are accepted on each axis, and anything still unresolved throws. For
     * example, project core with config Compile and task Zero gives (PROJECT, id of core,
     * "compile", null). A Zero project gives BUILD with a null id.
     */
    private def toSbtScope(ts: Timestamp, scope: Scope): SbtScope_1_0 = {
      val (reference, id): (SbtReference_1_0, java.lang.Long) = scope.project match {
        case Select(ref) =>
          ref match {
            case br: BuildRef =>
              (SbtReference_1_0.BUILD, resolveBuildId(br, ts))
            case pr: ProjectRef =>
              (SbtReference_1_0.PROJECT, resolveProjectId(pr, ts))
            case _ =>
              unresolvedScope("project", scope)
          }
        case Zero =>
          (SbtReference_1_0.BUILD, null)
        case _ =>
          unresolvedScope("project", scope)
      }
      val config: String = scope.config match {
        case Select(c) =>
          c.name
        case Zero =>
          null
        case This =>
          unresolvedScope("config", scope)
      }
      val task: String = scope.task match {
        case Select(t) =>
          t.label
        case Zero =>
          null
        case This =>
          unresolvedScope("task", scope)
      }
      new SbtScope_1_0(reference, id, config, task)
    }

    private def unresolvedScope(name: String, scope: Scope) =
      throw new IllegalStateException("Unexpected unresolved " + name + " scope: " + scope)

    /**
     * A build missing from the registry is registered through buildIdFor, which emits its
     * SbtBuildId event. The id is then read back from the registry.
     */
    private def resolveBuildId(buildRef: BuildRef, ts: Timestamp): java.lang.Long = {
      val buildKey: HashableBuildRef = ScopedKeyResolver.this.buildIdOf(buildRef)
      if (!ScopedKeyResolver.this.getBuildIds.contains(buildKey)) {
        ScopedKeyResolver.this.buildIdFor(ts, buildRef.build)
      }
      ScopedKeyResolver.this.getBuildIds.idOf(buildKey)
    }

    /**
     * Works like resolveBuildId, except that projectIdFor also registers the project's build
     * first.
     */
    private def resolveProjectId(projectRef: ProjectRef, ts: Timestamp): java.lang.Long = {
      val projectKey: ProjectRefId = ScopedKeyResolver.this.projectIdOf(projectRef)
      if (!ScopedKeyResolver.this.getProjectIds.contains(projectKey)) {
        ScopedKeyResolver.this.projectIdFor(ts, projectRef)
      }
      ScopedKeyResolver.this.getProjectIds.idOf(projectKey)
    }

    private def findNamedTask(meta: ScopedKeyResolver#TaskMetadata): Option[ScopedKeyResolver#TaskRef] = {
      meta.getInfoName match {
        case Some(name) =>
          Some(new NamedTask(reloads(), name))
        case None =>
          None
      }
    }

    private def findScopedTask(meta: ScopedKeyResolver#TaskMetadata): Option[ScopedKeyResolver#TaskRef] = {
      meta.getTaskDefinitionKey match {
        case Some(key) =>
          Some(new ScopedTask(reloads(), key))
        case None =>
          None
      }
    }

    private def findRegisteredTask(meta: ScopedKeyResolver#TaskMetadata): Option[ScopedKeyResolver#TaskRef] =
      // The metadata found in taskHashes, or failing that in taskAliases, is resolved recursively
      // through lookupTaskRef, which can end at its own named, scoped, registered or anonymous
      // ref.
      Option(getTaskHashes.get(meta)).orElse(Option(getTaskAliases.get(meta))).map(m => getResolver.lookupTaskRef(m))

    private def newAnonymousTask(meta: ScopedKeyResolver#TaskMetadata): ScopedKeyResolver#TaskRef = new NamedTask(reloads(), meta.toAnonLabel)

    /**
     * Two NamedTasks hash alike only when both the reload count and the name match.
     */
    private case class NamedTask(reloads: Int, name: String) extends TaskRef {
      override def getScopedKeyOption: Option[Def.ScopedKey[_]] = None

      override def getScopeOption: Option[Scope] = None

      override def applyTo(spec: HashSpec): Unit = {
        spec.add(reloads)
        spec.add(name)
      }
    }

    private case class ScopedTask(reloads: Int, scopedKey: Def.ScopedKey[_]) extends TaskRef {
      override def getScopedKeyOption: Option[Def.ScopedKey[_]] = Some(scopedKey)

      /**
       * Only a key scoped to a project and a config, with a Zero task axis, whose key is one of
       * testTaskKeys exposes a scope, and its extra axis is reset to Zero. For example, Test /
       * testOnly in project core gives Some(core / Test scope). Every other key gives None.
       */
      override def getScopeOption: Option[Scope] = {
        val key: Def.ScopedKey[_] = scopedKey
        key.scope match {
          case Scope(Select(_: ProjectRef), Select(_: ConfigKey), Zero, _) =>
            if (getResolver.testTaskKeys.contains(key.key)) Some(key.scope.copy(extra = Zero)) else None
          case _ =>
            None
        }
      }

      /**
       * Hashes the reload count, the key label and then each scope axis through applyScope. The
       * scope's extra axis is not part of the hash.
       */
      override def applyTo(spec: HashSpec): Unit = {
        spec.add(reloads)
        spec.add(scopedKey.key.label)
        applyScope(spec, scopedKey.scope)
      }
    }

  }

  /**
   * Equality is the case-class comparison of both info and taskHash, while hashCode uses info
   * alone. Two tasks with equal info therefore share a hash bucket but stay separate keys when
   * their taskHash differs.
   */
  case class TaskMetadata(info: Info[_], taskHash: String) {
    def getInfoName: Option[String] = info.name

    def getTaskDefinitionKey: Option[Def.ScopedKey[_]] = info.get(taskDefinitionKey)

    /**
     * For a taskHash of "1f" the label is "<anon-1f>".
     */
    def toAnonLabel: String = "<anon-" + taskHash + ">"

    override def hashCode: Int = info.hashCode
  }

  class TaskMetadataFactory extends Serializable {
    def createMetadata(info: Info[_], taskHash: String): ScopedKeyResolver#TaskMetadata = new TaskMetadata(info, taskHash)

    def metadataOf(task: Task[_]): ScopedKeyResolver#TaskMetadata = {
      // taskHash is the task object's identity hash in hex, so it tells apart task objects whose
      // Info is equal.
      getMetadataFactory.createMetadata(task.info, Integer.toHexString(System.identityHashCode(task)))
    }
  }

  def buildIdOf(buildRef: BuildRef): HashableBuildRef = buildIdFromUri(buildRef.build)

  private def buildIdFromUri(build: URI): HashableBuildRef = {
    val path: Path = resolveBuildPath(build)
    new HashableBuildRef(fileRefFactory.fileRefOf(path))
  }

  def projectIdOf(projectRef: ProjectRef): ProjectRefId = {
    val path: Path = resolveBuildPath(projectRef.build)
    new ProjectRefId(fileRefFactory.fileRefOf(path), projectRef.project)
  }

  /**
   * A file URI converts directly to a path. Any other URI is looked up in localBases, and when it
   * is missing the code logs a warning and falls back to buildRoot.
   */
  private def resolveBuildPath(build: URI): Path = {
    if ("file" == build.getScheme) {
      Paths.get(build)
    }
    else {
      localBases.get(build).map(_.toPath).getOrElse {
        logger.warn("No build unit matches URI '" + build + "'.")
        Paths.get(buildRoot)
      }
    }
  }

  /**
   * For each axis, Select adds the project or build identity, the config name or the task label,
   * while Zero and This add those literal words. A Select of another reference type adds nothing.
   */
  def applyScope(spec: HashSpec, scope: Scope): Unit = {
    scope.project.fold[Unit]({
      case p: ProjectRef =>
        projectIdOf(p).applyTo(spec)
      case b: BuildRef =>
        buildIdOf(b).applyTo(spec)
      case _ =>
    }, spec.add("Zero"), spec.add("This"))
    scope.config.fold[Unit](configKey => spec.add(configKey.name), spec.add("Zero"), spec.add("This"))
    scope.task.fold[Unit](key => spec.add(key.label), spec.add("Zero"), spec.add("This"))
  }

  /**
   * Returns None when no task has been given an id, so no empty scoped-keys event is built.
   */
  def findScopedKeysData(ts: Timestamp): Option[SbtScopedKeysData_1_0] =
    if (!getTaskIds.isEmpty) Some(buildScopedKeysData(ts)) else None

  /**
   * The build is registered before the project, so its SbtBuildId event comes before the
   * SbtProjectId event that points to it. An existing project keeps its id and no event is
   * emitted.
   */
  def projectIdFor(ts: Timestamp, projectRef: ProjectRef): Long = {
    val buildId: Long = buildIdFor(ts, projectRef.build)
    val projectKey: ProjectRefId = projectIdOf(projectRef)
    val assignment = getProjectIds.register(projectKey)
    if (assignment.isNew) {
      eventSink.emit(ts, new SbtProjectId_2_0(assignment.id, buildId, projectKey.project))
    }
    assignment.id
  }

  def buildIdFor(ts: Timestamp, build: URI): Long = {
    val buildKey: HashableBuildRef = buildIdFromUri(build)
    val assignment = getBuildIds.register(buildKey)
    if (assignment.isNew) {
      // The event needs the build's file reference as an SbtFileRef_1_0, so eventRef is cast to
      // that type.
      eventSink.emit(ts, new SbtBuildId_2_0(assignment.id, buildKey.build.eventRef.asInstanceOf[SbtFileRef_1_0]))
    }
    assignment.id
  }

  private def buildScopedKeysData(ts: Timestamp): SbtScopedKeysData_1_0 = {
    import scala.collection.JavaConverters._
    // The TreeMap keeps the scoped keys in ascending id order, whatever order the registry's map
    // yields.
    val map: util.TreeMap[java.lang.Long, SbtScopedKey_1_0] = new util.TreeMap[java.lang.Long, SbtScopedKey_1_0]
    for ((taskRef, id) <- getTaskIds.asMap.asScala) {
      val (scope, name) = getResolver.scopeAndName(ts, taskRef)
      map.put(id, new SbtScopedKey_1_0(scope, name))
    }
    new SbtScopedKeysData_1_0(map)
  }
}
