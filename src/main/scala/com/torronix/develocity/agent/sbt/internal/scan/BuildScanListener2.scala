/*
 * Turns sbt build messages, received on a worker actor, into build scan events, and then drives
 * publishing of the finished scan. Messages arrive through process and are dispatched in
 * handleEvent. BuildScanStart records the environment, settings and file roots. Task messages for
 * registration, work start, work finish and completion are linked through per-task and per-thread
 * maps, so that each task's reserved finish event can be committed later with its outcome.
 * BuildScanEnd closes out leftover tasks and failures. publishScan must then be called from a
 * thread other than the worker; it settles the publish decision and hands everything to the
 * dump-or-publish step.
 */
package com.torronix.develocity.agent.sbt.internal
package scan

import _root_.sbt.{Inc, Task, Value}
import _root_.sbt.Def.ScopedKey
import _root_.sbt.internal.util.MessageOnlyException
import com.torronix.develocity.agent.sbt.DevelocityPlugin
import com.torronix.develocity.agent.sbt.api.configuration.{Obfuscation, PublishContext}
import com.torronix.develocity.agent.sbt.internal.buildcache.config.{LocalBuildCacheConfiguration => LocalCacheConfig, RemoteBuildCacheConfiguration => RemoteCacheConfig}
import com.torronix.develocity.agent.sbt.internal.settings.{ResolveSanitizedSettings, SystemProperties}
import com.torronix.develocity.agent.sbt.internal.ide.ProjectFilesCapture
import com.torronix.develocity.agent.sbt.internal.listeners._
import com.torronix.develocity.agent.sbt.internal.logging.{SbtUtilLoggerAdapter => SbtConsoleOutput, SbtWarningOutput}
import com.torronix.develocity.agent.sbt.internal.resourceusage.ResourceUsageMapper
import com.torronix.develocity.agent.sbt.internal.buildcache.BuildCache
import com.torronix.develocity.agent.sbt.internal.buildscan.{FinishedTask, HungThreadDetector, LogForwarderFactory, LogHandler, WorkerThreadUtils}
import com.torronix.develocity.agent.sbt.internal.buildscan.tasks.{TaskDetailsExtractor, TaskDetailsExtractorFactory}
import com.torronix.develocity.agent.sbt.internal.capture.buildcache.BuildCacheOperationTracker
import com.torronix.develocity.agent.sbt.internal.scan.exception.{ExceptionFactory, ExceptionFactoryProvider}
import com.torronix.develocity.agent.sbt.internal.scan.tasks.{ForkDirsFactory, ForkOptions, TaskOutcome}
import com.torronix.develocity.agent.sbt.internal.capture.tests.{TestEventHandler, TestEventHandlerFactory}
import com.torronix.develocity.agent.sbt.internal.integration.userdata.{ExclusionTrackingSink, SinkFactory}
import com.torronix.develocity.agent.sbt.internal.model.{FailedTask, ScopedKeyResolver}
import com.torronix.develocity.agent.sbt.internal.pkge.{FileRefRootMapper, TaskExecutionKey, ThreadIndexer}
import com.torronix.develocity.agent.sbt.internal.service.{AggregatorHolder, FileRefMapping}
import com.torronix.enterprise.pkga
import com.torronix.scan.eventmodel.sbt._
import com.torronix.scan.eventmodel.sbt.buildcache.{SbtBuildCacheConfiguration_1_0, SbtBuildCacheDisabledReasonCategory_1, SbtBuildCacheHitMetadata_1_0, SbtBuildCacheLocalConnector_1_0, SbtBuildCacheRemoteAuthenticationType_1, SbtBuildCacheRemoteConnector_1_0}
import com.torronix.scan.eventmodel.sbt.file.{SbtFileRefRootType_1, SbtFileRefRoots_1_0, SbtFileRef_1_0}
import com.torronix.scan.eventmodel.sbt.servercallback.{SbtBuildAgentCheckInFinished_1_0, SbtEdge_1_0}
import com.torronix.scan.eventmodel.sbt.task.{SbtScopedKeysData_1_0, SbtTaskId_2_0, SbtTaskStarted_1_0}
import com.torronix.scan.plugin.internal.{pkgb, pkgd, pkgf, pkgg, pkgk}

import java.nio.charset.Charset
import java.util
import java.util.{Collections, Locale, TimeZone}
import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration._

/**
 * commands is recorded as the requested commands and searched for the publish-previous key.
 * isCommandAware picks which message ends a command: CommandCompleted when true, or
 * AllTasksCompleted on the main thread when false.
 */
class BuildScanListener2(commands: List[String],
                         isCommandAware: Boolean,
                         contextAccess: ContextAccess,
                         clock: pkgd.pkga.b)
  extends WorkerActor(clock)
    with AutoCloseable {

  private def context: PluginContext = contextAccess.context

  /**
   * Read once at construction and false when the property is unset. It gates the per-event
   * counters and the watchdog thread in publishScan.
   */
  private val timingEnabled: Boolean = SystemProperties.monitorExecution.getOrElse(sys.props, () => false)

  /**
   * Assigned only in publishScan when timingEnabled is set, so it stays null otherwise and is
   * null-checked before it is stopped.
   */
  private var watchdog: HungThreadDetector.WatchdogThread = _

  /**
   * Set when a task completes with Inc or when a command failure is recorded at build end.
   * recordUnreportedFailure checks it together with whether seenTaskIds is empty.
   */
  @volatile private var hasFailures: Boolean = false

  /**
   * Set by the first TaskRegistered on the main thread and never cleared here. isTimingOff reads
   * it to tell whether any task was registered at all.
   */
  @volatile private var mainThreadBusy: Boolean = false

  /**
   * Bumped on each BuildReloaded. taskGraph receives a closure over it rather than a copy, so it
   * reads the current count every time.
   */
  private var pluginReloadCount: Int = 0

  /**
   * Overwritten by every CommandCompleted, so at build end it holds the last command's failure, if
   * any.
   */
  private var failure: Option[Throwable] = None

  /**
   * Sentinels: the first Math.min and Math.max replace them with a real clock reading. publishScan
   * logs endTime - startTime as time spent after the build ended.
   */
  private var startTime: Long = Long.MaxValue

  private var endTime: Long = Long.MinValue

  @volatile private var buildEnded = false

  /**
   * After this call, recordEventTiming also books events into the post-build maps. Math.min keeps
   * the earliest time if the method is called more than once.
   */
  def markBuildEnded(): Unit = {
    buildEnded = true
    startTime = Math.min(System.currentTimeMillis, startTime)
  }

  /**
   * Called as the last step of recordBuildEnd. Math.max keeps the latest reading.
   */
  private def updateEndTime(): Unit = endTime = Math.max(System.currentTimeMillis, endTime)

  /**
   * Both wrap context.logger at construction. touchSinks later passes replacements built on a
   * System.out ConsoleLogger when no logger is available, and publishScan reads the current values
   * with get().
   */
  private val metricsSink: pkga.pkgg.c[pkgg.d] = pkga.pkgg.f.c(new SbtConsoleOutput(context.logger))
  private val lifecycle: pkga.pkgg.c[pkgg.a] = pkga.pkgg.f.c(new SbtWarningOutput(context.logger))

  /**
   * Flushed by flushNotices or flushNoticesOnWorker, but neither flushes when publishPrevious is
   * set.
   */
  private val failures: DeferredNotices = new DeferredNotices(context)
  /**
   * Throwables gathered from task direct causes, the command failure and the placeholder in
   * recordUnreportedFailure. The synchronized LinkedHashSet keeps insertion order, and publishScan
   * copies it into a list.
   */
  private val seenTaskIds: mutable.Set[Throwable] = Collections.synchronizedSet(new util.LinkedHashSet[Throwable]()).asScala

  /**
   * Task ids whose SbtTaskId_2_0 event has already been emitted. emitTaskId checks it so that each
   * id is described once.
   */
  private val pendingResults = mutable.Set.empty[Any]
  /**
   * Tasks whose work has finished but whose TaskComplete has not yet arrived, each with its
   * reserved finish event. Entries still here at build end are committed as pending by
   * commitRunning.
   */
  private val reportedFailures = mutable.Map.empty[Task[_], FinishedTask]
  /**
   * Pairs of task id and failure id already reported. The add result guards the SbtFailure_1_0
   * emission, so a pair that is already present is not emitted again.
   */
  private val runningTasks = mutable.Set.empty[FailedTask]
  /**
   * Tasks that started work but have not finished it, mapped to their id and thread index. The
   * insertion order sets the order in which commitRunning emits their finish events.
   */
  private val taskByThread = mutable.LinkedHashMap.empty[Task[_], TaskExecutionKey]
  /**
   * Maps a thread index to the task currently working on that thread. Filled on TaskWorkStarting,
   * removed on TaskWorkFinished, and read by currentScopedKey.
   */
  private val downloadIds = mutable.Map.empty[Int, Task[_]]
  /**
   * Keyed by a (projectId, url) pair; the function feeds the long and then the string into spec.
   * The download started and finished cases both build the same pair, so their lookups line up
   * only when project and url both match.
   */
  private val threadIndex: pkgf.i[(Long, String)] = pkgf.g.a[(Long, String)] { (tid, spec) => spec.a(tid._1); spec.a(tid._2) }

  /**
   * Assigns indices to threads. finishCommand replaces it with a fresh indexer, so thread indices
   * start over for each command. It is volatile because the reference itself is swapped.
   */
  @volatile private var aggregatorHolder = new ThreadIndexer()

  /**
   * recordScopedKeys stores the value returned by eventWriter.a at the build-start timestamp, and
   * recordBuildEnd commits the scoped keys data into it once the data is known.
   */
  private val scopedKeysData: pkga.pkgg.b[pkgd.c[SbtScopedKeysData_1_0]] = pkga.pkgg.f.d()

  /**
   * Keyed by event class, so one entry covers all events of that type. Counts add 1 per event, and
   * durations add wall-clock milliseconds. The two post-build maps only receive events handled
   * after markBuildEnded.
   */
  private val eventDurations: util.IdentityHashMap[Class[_], Long] = new util.IdentityHashMap
  private val postBuildDurations: util.IdentityHashMap[Class[_], Long] = new util.IdentityHashMap
  private val eventCounts: util.IdentityHashMap[Class[_], Long] = new util.IdentityHashMap
  private val postBuildCounts: util.IdentityHashMap[Class[_], Long] = new util.IdentityHashMap

  /**
   * Tasks registered on the main thread. The work-starting, work-finished and complete cases are
   * guarded by membership, and other tasks fall through to the ignore case.
   */
  private val pendingTasks = mutable.Set.empty[Task[_]]

  /**
   * Lazy, so context.getDirectories is first read when an event is written. With SbtDirectories
   * the sink is created under the versioned data directory; any other directories value gets
   * pkgd.pkgc.a.a.
   */
  private lazy val eventSink: pkgd.pkgc.b = {
    context.getDirectories match {
      case enabled: SbtDirectories =>
        val spoolSettings = enabled.data
        pkgd.pkgc.b.a(context.agentVersion, spoolSettings.versionedDataDir, new pkgg.c(metricsSink))
      case _ =>
        pkgd.pkgc.a.a
    }
  }
  /**
   * Wraps eventSink with a function that maps each event class to its serializer lookup.
   */
  private lazy val eventWriter: pkgd.a =
    new pkgd.a(eventSink, eventClass => com.torronix.scan.agent.serialization.scan.pkga.k.b(eventClass))
  /**
   * Built over eventWriter and lifecycle. User tags, links and values go through it, and
   * publishScan may clear its exclusions.
   */
  private lazy val eventPipeline: ExclusionTrackingSink = SinkFactory.createSink(eventWriter, lifecycle)

  private lazy val settingsRef: FileRefMapping = FileRefRootMapper.rootsFor(context.getDirectories)

  /**
   * The reload count is passed as a function so that it is re-read on each call, since the field
   * changes after this lazy value is built.
   */
  private lazy val taskGraph: ScopedKeyResolver = new ScopedKeyResolver(
    () => pluginReloadCount,
    context.getCoreProvider.root,
    context.getCoreProvider.units.mapValues(_.unit.localBase),
    context.logger,
    eventWriter,
    settingsRef
  )
  private lazy val outcomeTracker: TaskDetailsExtractor = TaskDetailsExtractorFactory.createExtractor(context, settingsRef, taskGraph)

  /**
   * Registers throwables and returns failure ids, which are used in SbtFailure_1_0 and check-in
   * events. Its exceptionData is written at build end when it is non-null.
   */
  private lazy val configAdapter: ExceptionFactory = ExceptionFactoryProvider.createFromContext(context)

  // scope mapping
  private lazy val scopeMap: pkgf.i[ForkOptions] = ForkDirsFactory.getStore
  // tests
  private lazy val testTracker: TestEventHandler = TestEventHandlerFactory.createHandler(eventWriter, configAdapter, taskGraph, settingsRef, scopeMap)

  private lazy val resourceTracker: LogHandler = LogForwarderFactory.createForwarder(context, eventWriter, taskGraph)

  // build cache
  private lazy val buildCacheTracker: BuildCacheOperationTracker =
    // Given currentScopedKey so that each cache operation can be attributed to the task running on
    // the thread that sent the event.
    new BuildCacheOperationTracker(configAdapter, taskGraph, eventWriter, info => currentScopedKey(info))

  /**
   * True when any command string contains the setting's key label. For example, a command that
   * mentions that label turns off notice flushing and stops publishing in publishScan.
   */
  private lazy val publishPrevious: Boolean = {
    commands.exists(_.contains(DevelocityPlugin.autoImport.develocityBuildScanPublishPrevious.key.label))
  }

  // The scoped key of the task currently running on the thread of the given event.
  private def currentScopedKey(info: WorkerActor.Info): Option[ScopedKey[_]] = {
    // Returns None when the thread has no entry in downloadIds, for example between one task's
    // work finishing and the next one starting, or when the task reference carries no scoped key.
    val threadIdx = aggregatorHolder.indexOf(info.thread)
    downloadIds.get(threadIdx).map(task => taskGraph.getResolver.taskRefOf(task)).flatMap(_.getScopedKeyOption)
  }

  override def process(msg: Object, info: WorkerActor.Info): Unit = {
    // The cast fails with ClassCastException for any message that is not an SbtMessage.
    handleEvent(msg.asInstanceOf[SbtMessage], info)
  }

  /**
   * buildEnded is read once into r, so an event's count and its duration land in the same buckets
   * even if the flag flips while op runs. For example, a 3 ms event handled after the build ended
   * adds 1 and 3 to both the total maps and the post-build maps.
   */
  private def recordEventTiming(event: SbtMessage)(op: => Unit): Unit = {
    def incrementCounter(m: util.IdentityHashMap[Class[_], Long], key: Class[_], inc: Long): Unit =
      m.put(key, m.getOrDefault(key, 0L) + inc)

    if (timingEnabled) {
      val c = event.getClass
      val r = buildEnded
      incrementCounter(eventCounts, c, 1L)
      if (r) {
        incrementCounter(postBuildCounts, c, 1L)
      }
      val currentTimeMillis = System.currentTimeMillis
      op
      val l = System.currentTimeMillis - currentTimeMillis
      incrementCounter(eventDurations, c, l)
      if (r) {
        incrementCounter(postBuildDurations, c, l)
      }
    } else {
      op
    }
  }

  /**
   * Guarded cases whose guard fails fall through to the final catch-all and are ignored; for
   * example, a TaskRegistered from a non-main thread does nothing.
   */
  def handleEvent(event: SbtMessage, info: WorkerActor.Info): Unit = {
    recordEventTiming(event) {
      event match {
        case _: BuildReloaded =>
          pluginReloadCount += 1
        case BuildScanStart =>
          val outputController = new pkgg.b(lifecycle)
          val loggingController = new pkgg.c(metricsSink)

          context.getDirectories.asDirectories.map(_.baseDir).foreach { baseDir =>
            ProjectFilesCapture.capture(context, loggingController, baseDir)
          }

          // Resource usage capture is passed as disabled when the context suppresses it or the
          // capture setting turns it off.
          AggregatorHolder.initialize(com.torronix.scan.plugin.internal.resourceusage.f.a(
            clock, eventWriter, outputController, loggingController, info.timestamp, eventPipeline,
            com.torronix.idea.events.a.a,
            context.resourceUsageSuppressed || !context.configuration.buildScan.capture.resourceUsage))
          // The build start is recorded before the cache announcements are replayed. The replay
          // goes back through handleEvent, so those messages are timed and dispatched like any
          // other.
          recordBuildStart(info)
          BuildCache.announcements.foreach(handleEvent(_, info))
        case end: BuildScanEnd =>
          recordBuildEnd(info, end.buildFailed)
        case registered: TaskRegistered if info.isMainThread =>
          val task = registered.task
          val iterable = registered.pendingDeps
          pendingTasks.add(task)
          mainThreadBusy = true
          // Each dependency's metadata is aliased to this task unless it already has an alias, so
          // the first registering task wins. For example, if A registers with dependency B and D
          // later registers with B, B stays aliased to A.
          val taskMetadata = taskGraph.getMetadataFactory.metadataOf(task)
          iterable.map { dep =>
            taskGraph.getMetadataFactory.metadataOf(dep)
          }.filter { m =>
            !taskGraph.getTaskAliases.containsKey(m)
          }.foreach { m =>
            taskGraph.getTaskAliases.put(m, taskMetadata)
          }
        case starting: TaskWorkStarting if pendingTasks.contains(starting.task) =>
          val task = starting.task
          // The thread is indexed, the task is recorded as running on it, its id event is emitted
          // if this is the first time, and the start event is written with that index.
          val threadIdx = aggregatorHolder.indexOf(info.thread)
          downloadIds.put(threadIdx, task)
          val taskId = emitTaskId(info.timestamp, task)
          eventWriter.a(info.timestamp, new SbtTaskStarted_1_0(taskId, threadIdx))
          taskByThread += task -> new TaskExecutionKey(taskId, threadIdx)
        case finished: TaskWorkFinished if pendingTasks.contains(finished.task) =>
          val task = finished.task
          val maybeNextTask = finished.maybeNextTask
          val threadIdx = aggregatorHolder.indexOf(info.thread)
          downloadIds.remove(threadIdx)
          val taskId = taskGraph.getTaskIds.idOf(taskGraph.getResolver.taskRefOf(task))
          // eventWriter.a(info.timestamp) reserves an event at the finish timestamp. TaskComplete
          // commits it later, once the outcome is known.
          val work = new FinishedTask(new TaskExecutionKey(taskId, threadIdx), maybeNextTask, eventWriter.a(info.timestamp))
          reportedFailures += task -> work
          taskByThread.remove(task)
          // When sbt names the next task, that task's metadata is mapped to this task's metadata
          // in getTaskHashes.
          maybeNextTask.map(next => taskGraph.getMetadataFactory.metadataOf(next)).foreach { m =>
            taskGraph.getTaskHashes.put(m, taskGraph.getMetadataFactory.metadataOf(task))
          }
        case complete: TaskComplete if pendingTasks.contains(complete.task) =>
          val task = complete.task
          val finishedWork = reportedFailures.remove(task)
          val outcome: TaskOutcome = complete.result match {
            case Inc(incomplete) =>
              hasFailures = true
              // hasFailures is set even when directCause is None. In that case nothing is added to
              // seenTaskIds, which leaves room for the placeholder at build end.
              seenTaskIds ++= incomplete.directCause
              // Collects the ids of every cause node that is a Task, registering ids that are not
              // yet known; causes that are not Tasks are dropped.
              val causes = incomplete.causes.flatMap { i =>
                i.node.flatMap {
                  case t: Task[_] => Some(taskGraph.getTaskIds.register(taskGraph.getResolver.taskRefOf(t)).id)
                  case _ => None
                }
              }
              incomplete.directCause match {
                case Some(e) =>
                  val failureId = configAdapter.register(e)
                  // With a finished-work record, the failure is tied to that task id, and only
                  // once per task and failure pair. Without one, the failure is written with a
                  // null task id.
                  finishedWork match {
                    case Some(work) =>
                      val reported = new FailedTask(work.key.taskId, failureId)
                      if (runningTasks.add(reported)) {
                        eventWriter.a(info.timestamp, new SbtFailure_1_0(reported.taskId, incomplete.message.orNull, reported.failureId))
                      }
                    case None =>
                      eventWriter.a(info.timestamp, new SbtFailure_1_0(null, incomplete.message.orNull, failureId))
                  }
                  new TaskOutcome.Failed(failureId, causes)
                case None =>
                  new TaskOutcome.Incomplete(causes)
              }
            case _: Value[_] =>
              TaskOutcome.SuccessOutcome
          }
          // When no TaskWorkFinished was seen for this task, no finish event is committed here.
          // The next task's id is boxed as java.lang.Long for the event model.
          finishedWork.foreach { ft =>
            ft.reservedEvent.commit(outcome.finishTask(
              ft.key.taskId,
              ft.key.threadId,
              ft.nextTask.map[java.lang.Long](t => taskGraph.getTaskIds.idOf(taskGraph.getResolver.taskRefOf(t)))
            ))
          }
          // Once a task is removed, any later messages for it fail the membership guards and are
          // ignored.
          pendingTasks.remove(task)
        case _: AllTasksCompleted if info.isMainThread && !isCommandAware =>
          finishCommand(info)
        case completed: CommandCompleted if isCommandAware =>
          finishCommand(info)
          // Recorded after finishCommand. recordFailure reads it at build end.
          failure = completed.maybeFailure
        case message: LogMessage =>
          resourceTracker.handle(info, message)
        case installed: TestReportListenerInstalled =>
          testTracker.applySetting(installed.scope, installed.frameworks)
        case started: TestSuiteStarted =>
          testTracker.suiteStarted(info, started)
        case finished: TestSuiteFinished =>
          testTracker.suiteFinished(info, finished)
        case finished: TestCaseFinished =>
          testTracker.caseFinished(info, finished)
        case started: BuildCacheOperationStarted =>
          buildCacheTracker.onOperationStarted(started, info)
        case started: BuildCacheOperationExecutionStarted =>
          buildCacheTracker.onExecutionStarted(started, info)
        case progress: BuildCacheOperationProgress =>
          buildCacheTracker.onOperationProgress(progress, info)
        case progress: BuildCacheOperationExecutionProgress =>
          buildCacheTracker.onExecutionProgress(progress, info)
        case finished: BuildCacheOperationFinished =>
          buildCacheTracker.onOperationFinished(finished, info)
        case finished: BuildCacheOperationExecutionFinished =>
          buildCacheTracker.onExecutionFinished(finished, info)
        case configured: BuildCacheConfigured =>
          val configuration = configured.configuration
          val local = localConnector(configuration.local)
          val remote = remoteConnector(configuration.remote)
          eventWriter.a(info.timestamp, new SbtBuildCacheConfiguration_1_0(local, remote))
        // Left(None) emits nothing. Left(Some) emits the check-in with a registered failure id and
        // no edge, and Right emits the edge details with no failure.
        case finished: DevelocityCheckInFinished =>
          finished.result match {
            case Left(maybeFailure) =>
              maybeFailure.foreach { ex =>
                val failureId = configAdapter.register(ex)
                eventWriter.a(info.timestamp, new SbtBuildAgentCheckInFinished_1_0(null, failureId))
              }
            case Right(checkIn) =>
              eventWriter.a(info.timestamp,
                new SbtBuildAgentCheckInFinished_1_0(new SbtEdge_1_0(checkIn.a, checkIn.c.toString, checkIn.b), null))
          }
        case started: ArtifactDownloadStarted =>
          val project = started.project
          val url = started.url
          // The (projectId, url) pair gives the download its id, and the finished case looks up
          // the same pair to emit the matching id.
          val projectId = taskGraph.projectIdFor(info.timestamp, project)
          val downloadId = threadIndex.b((projectId, url))
          eventWriter.a(info.timestamp, new SbtArtifactDownloadStarted_1_0(projectId, downloadId, url))
        case finished: ArtifactDownloadFinished =>
          val project = finished.projet
          val url = finished.url
          val projectId = taskGraph.projectIdFor(info.timestamp, project)
          val downloadId = threadIndex.d((projectId, url))
          eventWriter.a(info.timestamp, new SbtArtifactDownloadFinished_1_0(downloadId))
        case metadata: BuildCacheHitMetadata =>
          eventWriter.a(info.timestamp, new SbtBuildCacheHitMetadata_1_0(
            metadata.cacheKey,
            metadata.originBuildInvocationId,
            metadata.originExecutionTimeMs
          ))
        case _ =>
      }
    }
  }

  private def localConnector(configuration: LocalCacheConfig): SbtBuildCacheLocalConnector_1_0 = {
    // When disabled, only the reason category and message are set and every other field is null.
    if (!configuration.enabled) {
      new SbtBuildCacheLocalConnector_1_0(SbtBuildCacheDisabledReasonCategory_1.BUILD_CACHE_DISABLED_BY_USER,
        "Local build cache disabled by user", null, null, null, null, null)
    } else {
      val file = configuration.directory
      val fileRef =
        // Absolute directories are mapped through settingsRef. A relative one such as target/cache
        // becomes a BASEDIR ref holding target/cache.
        if (file.isAbsolute) settingsRef.fileRef(configuration.directory).value
        else new SbtFileRef_1_0(SbtFileRefRootType_1.BASEDIR, file.toString)
      // Retention and interval are sent as strings only while cleanup is enabled, and as null
      // otherwise.
      val retention = if (configuration.cleanup.enabled) configuration.cleanup.retention.toString else null
      val interval = if (configuration.cleanup.enabled) configuration.cleanup.interval.toString else null
      new SbtBuildCacheLocalConnector_1_0(null, null, configuration.push, fileRef,
        configuration.cleanup.enabled, retention, interval)
    }
  }

  private def remoteConnector(configuration: RemoteCacheConfig): SbtBuildCacheRemoteConnector_1_0 = {
    if (!configuration.enabled) {
      new SbtBuildCacheRemoteConnector_1_0(SbtBuildCacheDisabledReasonCategory_1.BUILD_CACHE_DISABLED_BY_USER,
        "Remote build cache disabled by user", null, null, null, null, null, null, null)
    } else {
      // Left credentials count as username and password and Right as an access key; with no
      // credentials the type is NONE.
      val authenticationType = configuration.credentials match {
        case None => SbtBuildCacheRemoteAuthenticationType_1.NONE
        case Some(Left(_)) => SbtBuildCacheRemoteAuthenticationType_1.USERNAME_AND_PASSWORD
        case Some(Right(_)) => SbtBuildCacheRemoteAuthenticationType_1.ACCESS_KEY
      }
      // The URL is null without a server, and the last flag is true only when the server has a
      // context path.
      new SbtBuildCacheRemoteConnector_1_0(null, null,
        configuration.push,
        configuration.server.map(_.address.url).orNull,
        authenticationType,
        configuration.allowUntrustedServer,
        configuration.allowInsecureProtocol,
        configuration.useExpectContinue,
        configuration.server.flatMap(_.contextPath).isDefined)
    }
  }

  private def finishCommand(info: WorkerActor.Info): Unit = {
    testTracker.workerFinished(info)
    // Resets thread indices for the next command, after testTracker has been told the worker
    // finished.
    aggregatorHolder = new ThreadIndexer()
  }

  def flushNotices(): Unit = {
    if (!publishPrevious) {
      failures.flush()
    }
  }

  def flushNoticesOnWorker(): Unit = {
    if (!publishPrevious) {
      failures.flushOn(worker)
    }
  }

  /**
   * Runs the steps in this order, all with the build-start timestamp, so SbtBuildStarted_1_0 is
   * the first event passed to eventWriter here. Project ids are registered before the remaining
   * settings events.
   */
  private def recordBuildStart(info: WorkerActor.Info): Unit = {
    recordEnvironment(info)
    taskGraph.registerProjectIds(info, context.getCoreProvider.allProjects)
    recordCommands(info)
    recordScanTags(info)
    recordUploadSettings(info)
    recordCaptureSettings(info)
    recordFileRoots(info)
    recordScopedKeys(info)
  }

  private def recordBuildEnd(info: WorkerActor.Info, buildFailed: Boolean): Unit = {
    val timestamp = info.timestamp
    // The command failure is recorded first, because recordUnreportedFailure then checks both
    // hasFailures and seenTaskIds. Leftover running tasks also count as a failed build.
    recordFailure(timestamp)
    val unreportedFailure = commitRunning(timestamp)
    val z = buildFailed || unreportedFailure
    recordUnreportedFailure(z, timestamp)

    recordMemory(timestamp)
    val exceptionData = configAdapter.exceptionData
    if (exceptionData != null) {
      eventWriter.a(timestamp, exceptionData)
    }
    val scopedKeys = taskGraph.findScopedKeysData(timestamp)
    val pendingScopedKeys = scopedKeysData.get
    scopedKeys.foreach(pendingScopedKeys.commit)

    eventWriter.a(timestamp, new SbtBuildFinished_1_0(z))

    AggregatorHolder.current.a(timestamp,
      usage => ResourceUsageMapper.toSbtResourceUsage(usage, context.configuration.buildScan.obfuscation))

    updateEndTime()
  }

  private def recordFailure(timestamp: pkgd.pkga.c): Unit = {
    // Reported only when no task has already failed, and written with a null task id and a null
    // message.
    failure.filter(_ => !hasFailures).foreach { t =>
      hasFailures = true
      seenTaskIds += t
      val failureId = configAdapter.register(t)
      eventWriter.a(timestamp, new SbtFailure_1_0(null, null, failureId))
    }
  }

  // Closes out tasks that were still running when the build ended; returns whether there were any.
  private def commitRunning(timestamp: pkgd.pkga.c): Boolean = {
    // True when any task was finished but not completed, or started but not finished. Reserved
    // events are committed with PendingOutcome and no next task, while started-only tasks get a
    // new finish event at the build-end timestamp.
    val hasFailed = reportedFailures.nonEmpty || taskByThread.nonEmpty

    val outcome = TaskOutcome.PendingOutcome
    for ((_, work) <- reportedFailures) {
      val execution = work.key
      work.reservedEvent.commit(outcome.finishTask(execution.taskId, execution.threadId, None))
    }
    reportedFailures.clear()

    for ((_, execution) <- taskByThread) {
      eventWriter.a(timestamp, outcome.finishTask(execution.taskId, execution.threadId, None))
    }
    taskByThread.clear()
    hasFailed
  }

  private def recordUnreportedFailure(hasFailed: Boolean, timestamp: pkgd.pkga.c): Unit = {
    // Covers the case where a failure was signalled but no throwable was collected. It adds a
    // MessageOnlyException so that seenTaskIds is non-empty when publishScan builds its list.
    if ((hasFailures || hasFailed) && seenTaskIds.isEmpty) {
      val s = "A failure occurred but its details could not be captured"
      seenTaskIds += new MessageOnlyException(s)
      eventWriter.a(timestamp, new SbtFailure_1_0(null, s, null))
    }
  }

  private def recordCommands(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    eventWriter.a(timestamp, new SbtRequestedCommands_1_0(commands.asJava))
  }

  private def recordEnvironment(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    eventWriter.a(
      timestamp,
      new SbtBuildStarted_1_0(
        context.sbtVersion
      )
    )

    val si = pkgb.pkgc.b.e()
    eventWriter.a(
      timestamp,
      new SbtOs_1_0(
        si.a.d,
        si.a.e,
        si.a.f,
        si.a.g
      )
    )

    val modes = context.buildModes
    eventWriter.a(timestamp, new SbtBuildModes_1_0(modes.interactive, modes.batch, modes.client, modes.server, modes.offline, modes.continuous))
    eventWriter.a(timestamp, new SbtHardware_1_0(Runtime.getRuntime.availableProcessors))
    eventWriter.a(
      timestamp,
      new SbtJvm_1_0(
        si.a("java.version"),
        si.a("java.vendor"),
        si.a("java.runtime.name"),
        si.a("java.runtime.version"),
        si.a("java.class.version"),
        si.a("java.vm.info"),
        si.a("java.vm.name"),
        si.a("java.vm.version"),
        si.a("java.vm.vendor")
      )
    )

    eventWriter.a(timestamp, new SbtEncoding_1_0(Charset.defaultCharset.name))

    val locale = Locale.getDefault
    val zone = TimeZone.getDefault
    // The offset is taken at the current instant, so it includes any daylight saving time in
    // effect.
    eventWriter.a(
      timestamp,
      new SbtLocality_1_0(
        locale.getLanguage,
        locale.getCountry,
        locale.getVariant,
        zone.getID,
        zone.getOffset(System.currentTimeMillis)
      )
    )

    val obfuscation = context.configuration.buildScan.obfuscation

    val z = collectHostAddresses(si, obfuscation)
    eventWriter.a(
      timestamp,
      new SbtBuildAgent_1_0(
        Option(si.b).flatMap(name => Option(obfuscation.username(name))).orNull,
        Option(si.c).flatMap(host => Option(obfuscation.hostname(host))).orNull,
        Option(context.publicHostname.resolve(str => context.logger.warn(str))).flatMap(host => Option(obfuscation.hostname(host))).orNull,
        if (z.isEmpty) null else z.asJava
      )
    )
  }

  private def collectHostAddresses(si: pkgb.pkgc.b, obfuscation: Obfuscation): Seq[String] = {
    val hostAddresses = si.d
    if (hostAddresses == null || hostAddresses.isEmpty) {
      Seq.empty
    } else {
      val ipAddresses = obfuscation.ipAddresses.apply(hostAddresses.asScala)
      if (ipAddresses == null || ipAddresses.isEmpty) {
        Seq.empty
      } else {
        ipAddresses.filter(_ != null)
      }
    }
  }

  private def recordScanTags(info: WorkerActor.Info): Unit = {
    val ts = info.timestamp

    // Written through eventPipeline, the ExclusionTrackingSink, rather than eventWriter directly.
    // Link URLs are sent as strings.
    context.configuration.buildScan.tags.foreach(tag => eventPipeline.a(ts, pkgb.pkgf.h.a(tag)))
    for ((name, url) <- context.configuration.buildScan.links) {
      eventPipeline.a(ts, pkgb.pkgf.h.b(name, url.toString))
    }
    for ((name, value) <- context.configuration.buildScan.values) {
      eventPipeline.a(ts, pkgb.pkgf.h.a(name, value))
    }
  }

  private def recordFileRoots(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    // Copying the roots into a TreeMap sends them sorted by key.
    eventWriter.a(timestamp, new SbtFileRefRoots_1_0(new util.TreeMap(settingsRef.roots)))
  }

  private def recordUploadSettings(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    eventWriter.a(
      timestamp,
      new SbtBuildScanUploadSettings_1_0(
        context.configuration.buildScan.backgroundUpload
      )
    )
  }

  private def recordCaptureSettings(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    val capture = context.configuration.buildScan.capture
    eventWriter.a(
      timestamp,
      new SbtUserCaptureSettings_1_1(
        capture.buildLogging,
        capture.resourceUsage
      )
    )
  }

  private def recordMemory(timestamp: pkgd.pkga.c): Unit = {
    eventWriter.a(timestamp, new SbtBasicMemoryStats_1_0(Runtime.getRuntime.maxMemory))
  }

  private def recordScopedKeys(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    scopedKeysData.a(eventWriter.a(timestamp))
  }

  // Emits the task id event the first time a task is seen.
  private def emitTaskId(timestamp: pkgd.pkga.c, task: Task[_]): Long = {
    val node = taskGraph.getResolver.taskRefOf(task)
    // register returns the existing id or a new one. Only the first sighting applies the test
    // count for the task's scope and writes task details, which are looked up by the node's scoped
    // key or, failing that, by context's taskToKey.
    val taskId = taskGraph.getTaskIds.register(node).id
    if (!pendingResults.contains(taskId)) {
      pendingResults += taskId
      node.getScopeOption.foreach(scope => testTracker.applyCount(scope, taskId))
      val details = node.getScopedKeyOption
        .orElse(context.getCoreProvider.taskToKey.get(task))
        .flatMap(scopedKey => outcomeTracker.discoverTaskDetails(scopedKey))
      eventWriter.a(timestamp, new SbtTaskId_2_0(taskId, _root_.sbt.internal.util.g.a(task), details.orNull))
    }
    taskId
  }

  def publishScan(cancelled: Boolean): Unit = {
    // The check is made by worker thread name prefix. Calling this from the worker would block
    // waiting on its own thread.
    require(!Thread.currentThread.getName.startsWith("gradle-enterprise-worker-"),
      "Called on the worker thread. This method blocks for all work to finish on the worker thread, and needs to be called in a different thread.")
    if (timingEnabled) {
      context.logger.info("Entering publishScan")
      context.logger.info(s"${endTime - startTime}ms were spent processing events after build end.")
      context.logger.info("Events counts and timings:")
      eventDurations.keySet.forEach { eventType: Class[_] =>
        val orElse = Option(postBuildCounts.get(eventType)).map { count =>
          val totalDuration = postBuildDurations.get(eventType)
          s" ($count in ${totalDuration}ms after build finished)"
        }.getOrElse("")
        context.logger.info(s"$eventType: processed ${eventCounts.get(eventType)} events in ${eventDurations.get(eventType)}ms$orElse")
      }
      // Watches this thread and the worker threads with a 30-second limit. It is stopped at the
      // end of the method.
      watchdog = new HungThreadDetector.WatchdogThread(30.seconds, List(Thread.currentThread()) ++ WorkerThreadUtils.getWorkerThreads)
      watchdog.start()
    }

    // Runs before metricsSink and lifecycle are read below, so that any replacement outputs are
    // the ones used.
    touchSinks(context)

    val serverUrl = context.serverUrl
    val scanEnvironment = com.torronix.scan.plugin.internal.pkge.a.a
    val uploadDefaults = com.torronix.scan.plugin.internal.pkgi.j.a
    val output = metricsSink.get()

    // warning presenter
    val warnings = lifecycle.get()

    // request factory
    val requestFactory = PublishComponents.requestFactory(serverUrl, output, context)
    val connectionFactory = PublishComponents.connectionFactory(output, context)

    // publisher
    val publisher = PublishComponents.publisher(output, scanEnvironment, uploadDefaults, context)

    // control
    val control = PublishComponents.control(output, context)

    // Cancellation, no main-thread task registered, or a publish-previous command each lead to
    // control.c(); only cancellation also prints a warning.
    if (cancelled || isTimingOff || publishPrevious) {
      if (cancelled) {
        warnings.b("The build was cancelled. A build scan will not be published.")
      }
      control.c()
    }

    WorkerThreadUtils.timeBlock("warnAboutExcludedUserData") {
      // When control.d() returns false, a closure that clears eventPipeline's exclusions is passed
      // to worker.b.
      if (!control.d()) {
        worker.b(() => eventPipeline.clearExclusions())
      }
    }

    val spoolResult = WorkerThreadUtils.timeBlock("stopWorkerAndCloseSpooler") {
      pkgd.pkgc.e.a(worker, eventSink)
    }

    val publishSettings = ResolveSanitizedSettings.resolve(context.configuration, Some(context.environment))
    val publishPolicy = new pkgk.pkgb.b

    // One snapshot of seenTaskIds is used both for the publish context and for the final call, so
    // both see the same throwables.
    val seenTasksJEwCausesPlusUncontextualisedFailures: util.List[Throwable] = seenTaskIds.toList.asJava

    val publishContext = PublishContext(control.a(seenTasksJEwCausesPlusUncontextualisedFailures, publishSettings))

    // ALWAYS when the user's publishing predicate accepts the context, and UNSPECIFIED otherwise.
    publishPolicy.a(
      if (context.configuration.buildScan.publishing.shouldPublish(publishContext))
        pkgk.pkgb.e.a.ALWAYS
      else
        pkgk.pkgb.e.a.UNSPECIFIED
    )

    // The scan system property maps true to YES and false to NO; when it is unset the answer is
    // UNSPECIFIED.
    val answer = SystemProperties.scan.get(sys.props) match {
      case Some(v) =>
        if (v) {
          pkgk.pkgb.d.a.YES
        } else {
          pkgk.pkgb.d.a.NO
        }
      case None =>
        pkgk.pkgb.d.a.UNSPECIFIED
    }

    control.a(answer)

    WorkerThreadUtils.timeBlock("maybeDumpOrPublish")(pkgd.pkgc.e.a(
      SystemProperties.dumpEnabled,
      warnings,
      clock,
      spoolResult,
      requestFactory,
      connectionFactory,
      scanEnvironment,
      uploadDefaults,
      publisher,
      serverUrl,
      control,
      output,
      context.agentVersion,
      publishSettings,
      publishPolicy,
      pkgk.pkgb.c.a(),
      PublicationCallbacks.create(context.configuration, output, context.loggerAvailable, context.agentVersion),
      seenTasksJEwCausesPlusUncontextualisedFailures
    ))

    if (watchdog != null) {
      watchdog.requestStop()
    }
  }

  /**
   * True when no main-thread TaskRegistered was handled and the captureScanWithoutTasks property
   * is not true, which defaults to false when unset.
   */
  private def isTimingOff = {
    !SystemProperties.captureScanWithoutTasks.getOrElse(sys.props, () => false) && !this.mainThreadBusy
  }

  private def touchSinks(ctx: PluginContext): Unit = {
    // Only when context has no logger, both sinks receive outputs built on a ConsoleLogger writing
    // to System.out.
    if (!ctx.loggerAvailable) {
      val logger = _root_.sbt.ConsoleLogger(System.out)
      metricsSink.a(new SbtConsoleOutput(logger))
      lifecycle.a(new SbtWarningOutput(logger))
    }
  }

  override def toString: String = "BuildScanListener"

  override def close(): Unit = {
    AggregatorHolder.shutdown()
  }

}
