/*
 * Names the JVM system properties the sbt agent reads, and lays them over a
 * DevelocityConfiguration. Each typed setting pairs one or two property keys with a parser (flag,
 * file, duration, URL, count or a mapping function). applyTo reads every setting from a property
 * map and keeps the configured value where the property is absent. It also gathers the scan.tag,
 * scan.link and scan.value properties. A shared mutable tags map feeds missingTagsIn, which
 * returns known tag keys whose mapped name the source lacks.
 */
package com.torronix.develocity.agent.sbt.internal.settings

import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Locale

import com.torronix.develocity.agent.sbt.api.configuration.{DevelocityConfiguration, ProjectId, RemoteBuildCache}
import sbt.util.Level

import scala.collection.Seq
import scala.collection.JavaConverters._

object SystemProperties {

  /**
   * Mutable and shared by every caller of this object; missingTagsIn reads it as a map from a
   * source key to the key it stands for, and nothing here fills it.
   */
  val tags: collection.mutable.Map[String, String] = collection.mutable.Map.empty
  val tagPrefix: String = "scan.tag."

  val linkPrefix = "scan.link."

  val valuePrefix = "scan.value."

  val scan: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("scan")
  val storageDirectory: PropertySettings.Setting[File] = PropertySettings.Settings.file("develocity.storage.directory")
  /**
   * Settings given two keys accept both a develocity-prefixed and a gradle-prefixed name for the
   * same option.
   */
  val uploadInBackground: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.scan.uploadInBackground", "gradle.scan.uploadInBackground")
  val metaBuild: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.scan.metaBuild", "gradle.scan.metaBuild")

  // capture build logging
  val captureBuildLogging: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.scan.captureBuildLogging", "gradle.scan.captureBuildLogging")

  val captureResourceUsage: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.scan.captureResourceUsage")
  val captureScanWithoutTasks: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.internal.scan.captureScanWithoutTasks", "gradle.internal.scan.captureScanWithoutTasks")

  // build cache
  val defaultLogLevel: PropertySettings.Setting[Level.Value] = PropertySettings.Settings.mapped("develocity.internal.cache.defaultLogLevel", "gradle.internal.buildCache.defaultLogLevel",  {
    // The match ignores case, so "INFO" or "Info" give Level.Info; any other text, such as "warn",
    // falls back to Level.Debug.
    case level if "info".equals(level.toLowerCase(Locale.ROOT)) => Level.Info
    case other => Level.Debug
  })
  val cacheVerbose: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.internal.cache.verbose")
  val remotePrintStackTrace: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.internal.cache.remote.printStackTrace")
  val monitorExecution: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.internal.debug.monitorExecution")

  val requireClean: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.cache.requireClean")
  val localCacheEnabled: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.cache.local.enabled")
  val localStoreEnabled: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.cache.local.storeEnabled")
  val localDirectory: PropertySettings.Setting[File] = PropertySettings.Settings.file("develocity.cache.local.directory")
  val localCleanupEnabled: PropertySettings.Setting[Boolean] =  PropertySettings.Settings.flag("develocity.cache.local.cleanup.enabled")
  val localCleanupInterval: PropertySettings.Setting[Duration] = PropertySettings.Settings.duration("develocity.cache.local.cleanup.interval")
  val localCleanupRetention: PropertySettings.Setting[Duration] = PropertySettings.Settings.duration("develocity.cache.local.cleanup.retention")
  val remoteEnabled: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.cache.remote.enabled")
  val remoteStoreEnabled: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.cache.remote.storeEnabled")
  val remoteAllowInsecureProtocol: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.cache.remote.allowInsecureProtocol")
  val remoteUseExpectContinue: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.cache.remote.useExpectContinue")
  val remoteAllowUntrustedServer: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.cache.remote.allowUntrustedServer")
  val remoteUrl: PropertySettings.Setting[URL] = PropertySettings.Settings.url("develocity.cache.remote.url")
  /**
   * identity keeps the property text exactly as given, with no parsing or trimming.
   */
  val remoteUsername: PropertySettings.Setting[String] = PropertySettings.Settings.mapped("develocity.cache.remote.username", identity)
  val remotePassword: PropertySettings.Setting[String] = PropertySettings.Settings.mapped("develocity.cache.remote.password", identity)

  val daysToCapture: PropertySettings.Setting[Int] = PropertySettings.Settings.count("develocity.userCount.daysToCapture")

  /**
   * The raw property text is handed to ProjectId.apply, which decides how it becomes a ProjectId.
   */
  val projectId: PropertySettings.Setting[ProjectId] = PropertySettings.Settings.mapped("develocity.projectId", ProjectId.apply)
  val edgeSelectionTimeout: PropertySettings.Setting[Duration] = PropertySettings.Settings.duration("develocity.edge.selection.timeout")

  /**
   * Only the key is held here; ConnectionSettingsFactory checks whether it is set to decide
   * whether to use the user agent it was passed.
   */
  val userAgentKey: String = "http.agent"

  /**
   * Read once when the object is first initialised, so setting scan.dump afterwards does not
   * change this value.
   */
  val dumpEnabled: Boolean = sys.props.contains("scan.dump")

  val ideaManagedKey = "idea.managed"

  /** Set to "true", the terms of use count as accepted without a prompt. */
  val termsOfUseAccepted: String = "develocity.scan.termsOfUse.accept"

  /** A snapshot of the system properties. */
  def current: java.util.Map[String, String] = new java.util.TreeMap[String, String](sys.props.asJava)

  /** The configuration with the values these properties set, and the scan.tag/link/value properties added. */
  def applyTo(config: DevelocityConfiguration, props: collection.Map[String, String] = sys.props): DevelocityConfiguration = {
    // Keeps only keys that start with the prefix and are longer than it, and strips the prefix.
    // For example, with "scan.tag.", the entry "scan.tag.ci" -> "x" becomes "ci" -> "x", and a key
    // of just "scan.tag." is dropped.
    def named(prefix: String): Map[String, String] =
      props.collect { case (k, v) if k.startsWith(prefix) && k.length > prefix.length => k.substring(prefix.length) -> v }.toMap
    // For tags only the stripped names are added and the property values are ignored. Link values
    // go through new URL, which throws MalformedURLException for text it cannot parse. Added
    // entries join what the configuration already holds.
    val scan = config.buildScan
    val cache = config.buildCache
    val local = cache.local
    // The remote credentials are replaced only when both the username and the password properties
    // are set, because zipping two Options is empty if either is missing. If only one is set, the
    // configured pair stays.
    val remote = cache.remote
    // Each nested part is rebuilt with copy, so only the fields tied to a property can change and
    // every other field keeps its configured value. A property that is present overrides the
    // configured value, and an absent one leaves it as it was. Optional fields such as the
    // directories and the remote URL use read(...).orElse(...), while the others pass their
    // configured value as a function to getOrElse.
    config.copy(
      storageDirectory = storageDirectory.read(props).orElse(config.storageDirectory),
      projectId = projectId.getOrElse(props, () => config.projectId),
      buildScan = scan.copy(
        backgroundUpload = uploadInBackground.getOrElse(props, () => scan.backgroundUpload),
        capture = scan.capture.copy(
          buildLogging = captureBuildLogging.getOrElse(props, () => scan.capture.buildLogging),
          resourceUsage = captureResourceUsage.getOrElse(props, () => scan.capture.resourceUsage)),
        tags = scan.tags ++ named(tagPrefix).keySet,
        links = scan.links ++ named(linkPrefix).mapValues(new URL(_)),
        values = scan.values ++ named(valuePrefix)),
      buildCache = cache.copy(
        local = local.copy(
          enabled = localCacheEnabled.getOrElse(props, () => local.enabled),
          storeEnabled = localStoreEnabled.getOrElse(props, () => local.storeEnabled),
          directory = localDirectory.read(props).orElse(local.directory),
          cleanup = local.cleanup.copy(
            enabled = localCleanupEnabled.getOrElse(props, () => local.cleanup.enabled),
            retention = localCleanupRetention.getOrElse(props, () => local.cleanup.retention),
            interval = localCleanupInterval.getOrElse(props, () => local.cleanup.interval))),
        remote = remote.copy(
          enabled = remoteEnabled.getOrElse(props, () => remote.enabled),
          storeEnabled = remoteStoreEnabled.getOrElse(props, () => remote.storeEnabled),
          server = remote.server.copy(
            url = remoteUrl.read(props).orElse(remote.server.url),
            usernameAndPassword = remoteUsername.read(props).zip(remotePassword.read(props)).headOption
              .map { case (u, p) => RemoteBuildCache.UsernameAndPassword(u, p) }.orElse(remote.server.usernameAndPassword),
            allowUntrusted = remoteAllowUntrustedServer.getOrElse(props, () => remote.server.allowUntrusted),
            allowInsecureProtocol = remoteAllowInsecureProtocol.getOrElse(props, () => remote.server.allowInsecureProtocol),
            useExpectContinue = remoteUseExpectContinue.getOrElse(props, () => remote.server.useExpectContinue))))
    )
  }

  // keys of the source that are known tags whose mapped name is not itself a key of the source
  def missingTagsIn(source: collection.Map[String, String]): Seq[(String, String)] = source.keys.filter(key => tags.contains(key) && !source.contains(tags(key))).map(key => key -> tags(key)).toSeq

}
