package com.torronix.develocity.agent.sbt.internal.buildcache

import java.io.File

import com.google.common.hash.{HashFunction, Hashing}
import com.torronix.develocity.agent.sbt.internal.{PluginContext, SbtPluginContext}
import com.torronix.develocity.agent.sbt.internal.buildcache.config.{BuildCacheConfig, BuildCacheConfigurer}
import com.torronix.develocity.agent.sbt.internal.listeners._
import org.gradle.caching.internal.controller.BuildCacheController
import org.gradle.caching.internal.controller.DefaultBuildCacheController
import org.gradle.caching.internal.controller.DefaultBuildCacheController.{LocalCache, RemoteCache}
import org.gradle.internal.snapshot.FileSystemSnapshot
import sbt.SettingKey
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
      CheckInRecorder.loading(ctx.getMessageBus)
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
      // a scan open during the load (`set`) records the new configuration now
      bus.publish(BuildCacheConfigured(config))
    case _ => current = None
  }

  /** Keeps the latest check-in, which BuildCacheConfigurer publishes while the build loads. */
  private object CheckInRecorder extends BasicActor[SbtMessage] {
    @volatile var checkIn: Option[DevelocityCheckInFinished] = None
    private var subscribedTo: Option[SbtMessageBus] = None

    def loading(bus: SbtMessageBus): Unit = synchronized {
      if (!subscribedTo.contains(bus)) bus.subscribe(this)
      subscribedTo = Some(bus)
      checkIn = None
    }

    override def receive(msg: SbtMessage): Unit = msg match {
      case finished: DevelocityCheckInFinished => checkIn = Some(finished)
      case _ =>
    }
  }

  /**
   * The configuration and the check-in come with the load, before a scan is open, so each scan
   * records them when it starts.
   */
  def announcements: Seq[SbtMessage] = configuration.map(BuildCacheConfigured).toSeq ++ CheckInRecorder.checkIn

  def snapshotFiles(files: Map[String, File]): Map[String, FileSystemSnapshot] =
    files.map { case (name, file) => name -> FileSystemSnapshot.of(file) }
}
