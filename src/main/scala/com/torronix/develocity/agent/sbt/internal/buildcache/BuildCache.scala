package com.torronix.develocity.agent.sbt.internal.buildcache

import java.io.File

import com.google.common.hash.{HashFunction, Hashing}
import com.torronix.develocity.agent.sbt.internal.{CommandAwareMode, PluginContext, SbtPluginContext}
import com.torronix.develocity.agent.sbt.internal.buildcache.config.{BuildCacheConfig, BuildCacheConfigurer}
import com.torronix.develocity.agent.sbt.internal.buildscan.CommandFilters
import com.torronix.develocity.agent.sbt.internal.listeners._
import org.gradle.caching.internal.controller.BuildCacheController
import org.gradle.caching.internal.controller.DefaultBuildCacheController
import org.gradle.caching.internal.controller.DefaultBuildCacheController.{LocalCache, RemoteCache}
import org.gradle.internal.snapshot.FileSystemSnapshot
import sbt.SettingKey
import sbt.internal.CommandStrings.LoadProject
import sbt.util.{Level, Logger}

/**
 * The build cache of the loaded build: its configuration and the controller that loads and stores
 * entries, reporting each operation on the message bus. Made again on each load.
 */
object BuildCache {

  object HashFunctionKey {
    val instance: SettingKey[HashFunction] = SettingKey[HashFunction]("develocityCacheKeyHashFunction", "Internal: the hash function of build cache keys.")

    val default: HashFunction = Hashing.sha256()
  }

  @volatile private var current: Option[(BuildCacheConfig, BuildCacheController)] = None

  def configuration: Option[BuildCacheConfig] = current.map(_._1)

  /** The controller, when a local or remote cache is in use. */
  def controller: Option[BuildCacheController] = current.map(_._2).filter(_.isEnabled)

  def configure(ctx: PluginContext, logger: Logger): Unit = ctx match {
    case sbtContext: SbtPluginContext =>
      ScanAnnouncer.loading(sbtContext)
      val config = BuildCacheConfigurer.configure(sbtContext, logger)
      val local = Some(config.local).filter(_.enabled).map(l => LocalCache(l.directory, l.storeEnabled))
      val remote = config.remote.details.filter(_ => config.remote.enabled).map { endpoint =>
        val r = config.remote
        RemoteCache(endpoint.address.uri, r.usernameAndPassword.map(c => (c.username, c.password)), r.accessKey,
          r.storeEnabled, r.allowUntrustedServer, r.useExpectContinue)
      }
      config.local.setActive(local.isDefined)
      config.remote.setActive(remote.isDefined)
      val bus = ctx.getMessageBus
      val delegate = new DefaultBuildCacheController(local, remote, PlatformFilePermissionAccess,
        Seq(new BuildCacheExecutionListener(bus)), Seq(new BuildCacheProgressListener(bus)), ctx.getBuildRoot)
      current = Some((config, new ExceptionHandlingCacheController(sbtContext, delegate, new ExceptionHandler(logger))))
      BuildCacheConfigurer.logConfiguration(config, new BuildLogger(logger, Level.Info))
      ScanAnnouncer.configured()
    case _ => current = None
  }

  /**
   * The configuration and the check-in come with the load, before a scan is open, so they are
   * published again at the first task of each scan. A load within an open scan (`set`) has
   * published its check-in there already.
   */
  private object ScanAnnouncer extends BasicActor[SbtMessage] {
    private var context: Option[PluginContext] = None
    private var checkIn: Option[DevelocityCheckInFinished] = None
    private var announced = false

    def loading(ctx: PluginContext): Unit = synchronized {
      if (context.isEmpty) ctx.getMessageBus.subscribe(this)
      context = Some(ctx)
      checkIn = None
    }

    def configured(): Unit = synchronized(if (announced) announce(None))

    private def announce(checkIn: Option[SbtMessage]): Unit = for (ctx <- context; config <- configuration) {
      ctx.getMessageBus.publish(BuildCacheConfigured(config))
      checkIn.foreach(ctx.getMessageBus.publish)
    }

    override def receive(msg: SbtMessage): Unit = synchronized {
      msg match {
        case finished: DevelocityCheckInFinished => checkIn = Some(finished)
        case _: TaskRegistered if !announced =>
          announced = true
          announce(checkIn)
        // where the scan managers end a scan
        case CommandExecutionFinished(command, result) => announced &&= command != LoadProject &&
          result.exists(s => s.remainingCommands.nonEmpty && !CommandFilters.isShellOnly(s) && !CommandFilters.isReturning(s))
        case _: TaskEngineStop if !CommandAwareMode.isEnabled && context.exists(_.isInteractive) => announced = false
        case _ =>
      }
    }
  }

  def snapshotFiles(files: Map[String, File]): Map[String, FileSystemSnapshot] =
    files.map { case (name, file) => name -> FileSystemSnapshot.of(file) }
}
