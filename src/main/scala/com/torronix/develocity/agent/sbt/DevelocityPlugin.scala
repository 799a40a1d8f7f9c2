/*
 * Registers an sbt auto plugin that is enabled in every project where JvmPlugin is. The plugin
 * swaps a shared plugin context each time a build loads. The global onLoad hook runs loaded, which
 * creates or reconfigures that context from the ThisBuild configuration, reconfigures the build
 * cache and attaches an output capturer; onUnload detaches the capturer again. Only the first load
 * also runs start, which registers shutdown hooks, subscribes listeners and submits pending
 * uploads. Settings and tasks read the context through contextAccess rather than holding it, so
 * they see whatever context the latest load installed.
 */
package com.torronix.develocity.agent.sbt

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal._
import com.torronix.develocity.agent.sbt.internal.buildcache.{BuildCache, CompileCaching}
import com.torronix.develocity.agent.sbt.internal.buildscan.{CommandFilters, CurrentTaskTracker, OutputCapturer}
import com.torronix.develocity.agent.sbt.internal.listeners.{BuildReloaded, PluginInitialized, SbtMessageBus}
import com.torronix.develocity.agent.sbt.internal.logging.SbtUtilLoggerAdapter
import com.torronix.develocity.agent.sbt.internal.pkge.BackgroundExecutor
import com.torronix.develocity.agent.sbt.internal.scan.test.TestSupport
import com.torronix.develocity.agent.sbt.internal.settings.SystemProperties
import com.torronix.develocity.agent.sbt.internal.usage.DailyUsersReporter
import com.torronix.output.text.TextPrintStream
import com.torronix.scan.plugin.internal.concurrent.Worker
import com.torronix.scan.plugin.internal.util.time.BuildClock
import sbt.Keys._
import sbt._
import sbt.internal.util.{ConsoleAppender, ConsoleOut, ShutdownHookRegistrar, TaskCancelStrategyInitializer}
import sbt.plugins.JvmPlugin

/**
 * Publishes build scans, caches compile and test results, and retries failed tests. Until a build
 * is loaded the plugin works with the no-op context; each load builds the context from the build's
 * `develocityConfiguration` and the system properties.
 */
object DevelocityPlugin extends AutoPlugin {

  /**
   * sbt imports an AutoPlugin's autoImport members into build definitions, so builds can use these
   * keys unqualified.
   */
  object autoImport {
    val develocityConfiguration: SettingKey[DevelocityConfiguration] =
      settingKey[DevelocityConfiguration]("The Develocity configuration, in ThisBuild or Global.")
    val develocityBuildScanPublishPrevious: TaskKey[Unit] =
      taskKey[Unit]("Publishes the build scan captured by the previous build.")
    val develocityCacheEntryVersion: SettingKey[Int] =
      settingKey[Int]("The version of a task's build cache entries; a new version stops using the old entries.")
  }

  import autoImport._

  override def trigger: PluginTrigger = allRequirements

  override def requires: Plugins = JvmPlugin

  private val messageBus = new SbtMessageBus(ConsoleLogger())
  /**
   * Readers going through contextAccess take no lock, while loaded replaces this field under the
   * object's lock; volatile makes each replacement visible to them.
   */
  @volatile private var current: PluginContext = DefaultPluginContext
  /**
   * Reads current on every call, so a task or appender built during an earlier load still reaches
   * the context of the latest load.
   */
  private val contextAccess: ContextAccess = () => current
  /**
   * Guards start so that reloads do not register shutdown hooks, subscriptions or uploads a second
   * time.
   */
  private var started = false
  private var outputCapturer: Option[OutputCapturer] = None

  override def globalSettings: Seq[Setting[_]] = Seq(
    develocityConfiguration := DevelocityConfiguration.default,
    // read when the build loads, not by other settings
    excludeLintKeys += develocityConfiguration,
    BuildCache.HashFunctionKey.instance := BuildCache.HashFunctionKey.default,
    develocityBuildScanPublishPrevious := new BuildScanPublisher(contextAccess).publish(),
    // task logs also go to the build scan, owned by the task that logs them
    extraAppenders := {
      val previous = extraAppenders.value
      // Each write resolves the context again, so the text goes to the context in effect at that
      // moment rather than the one from when the appender was built.
      val toBuildLog = new TextPrintStream((text: String) => new BuildLogForwarder(contextAccess.context()).text(text))
      val appender = ConsoleAppender("develocity-build-log", ConsoleOut.printStreamOut(toBuildLog), useFormat = true)
      // Keeps every appender the key already had and adds this one after them.
      key => previous(key) :+ appender
    },
    onLoad := onLoad.value.andThen(loaded),
    onUnload := onUnload.value.andThen(unloaded)
  ) ++ SbtProgressSupport.getStrategy.initialize(contextAccess) ++ TaskCancelStrategyInitializer.initialize(contextAccess)

  override def projectSettings: Seq[Setting[_]] = CompileCaching.settings ++ inConfig(Test)(TestSupport.testSettings(contextAccess))

  private def loaded(state: State): State = synchronized {
    val extracted = Project.extract(state)
    val config = SystemProperties.applyTo(extracted.get(ThisBuild / develocityConfiguration))
    current =
      // A context is created only while the no-op context is still installed, that is, on the
      // first load; later loads publish BuildReloaded and then reconfigure the existing context in
      // place.
      if (current eq DefaultPluginContext) PluginStateFactory.createContext(config, messageBus, state)
      else {
        messageBus.publish(BuildReloaded())
        current.reconfigure(config, state)
      }
    val ctx = current
    val strategy = SbtProgressSupport.getStrategy
    // Warns with the progress strategy's key name when the loaded build does not match that
    // strategy.
    if (!strategy.matches(extracted)) ctx.getLogger.warn(strategy.getKeyName)
    BuildWarningReporter.reportWarnings(ctx, state)
    // Runs after current is set, because BuildCache.configure takes the message bus and build root
    // from this context.
    BuildCache.configure(ctx, ctx.getLogger)
    if (!started) {
      started = true
      start(ctx)
    }
    // A new capturer is attached on every load; unloaded detaches the one stored here.
    val capturer = new OutputCapturer(ctx)
    capturer.attach()
    outputCapturer = Some(capturer)
    state
  }

  private def start(ctx: PluginContext): Unit = {
    ShutdownHookRegistrar.registerExitPublisher(ctx)
    ShutdownHookRegistrar.registerShutdownHook()
    messageBus.subscribe(CurrentTaskTracker)
    messageBus.subscribe(CommandFilters.createBuildScanManager(contextAccess, new BuildClock))
    // Published after both subscriptions, so those listeners receive it.
    messageBus.publish(PluginInitialized)
    val logger = new SbtUtilLoggerAdapter(ctx.getLogger)
    // Any failure of the upload goes to the second function, which only logs it.
    BackgroundExecutor.submit(() => new BuildScanUploader(contextAccess).upload(), e => logger.b("Could not upload the pending build scans", e))
    // Daily users are reported only when the context has directories, using their storage
    // directory.
    ctx.getDirectories.asDirectories.foreach(dirs => DailyUsersReporter.sendDailyUsers(ctx, logger, dirs.storageDir))
  }

  private def unloaded(state: State): State = synchronized {
    outputCapturer.foreach { capturer =>
      val worker = new Worker
      // Each detach gets a worker of its own, which is stopped as soon as detach returns.
      capturer.detach(worker)
      worker.stop()
    }
    // Cleared so that a second unload without a load in between does nothing.
    outputCapturer = None
    state
  }
}
