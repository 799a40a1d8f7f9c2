package com.torronix.develocity.agent.sbt.internal.settings

import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Locale

import com.torronix.develocity.agent.sbt.api.configuration.ProjectId
import sbt.util.Level

import scala.collection.Seq

/**
 * Everything here is read once when the object is first used, so later changes to JVM properties
 * do not affect dumpEnabled.
 */
object SystemProperties {

  /**
   * Mutable and shared by every caller; missingTagsIn reads from it.
   */
  val tags: collection.mutable.Map[String, String] = collection.mutable.Map.empty
  /**
   * Each prefix ends in a dot so a name can be appended, as in "scan.tag.X".
   */
  val tagPrefix: String = "scan.tag."

  val linkPrefix = "scan.link."

  val valuePrefix = "scan.value."

  val scan: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("scan")
  val storageDirectory: PropertySettings.Setting[File] = PropertySettings.Settings.file("develocity.storage.directory")
  /**
   * Settings with two keys accept either property name.
   */
  val uploadInBackground: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.scan.uploadInBackground", "gradle.scan.uploadInBackground")
  val metaBuild: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.scan.metaBuild", "gradle.scan.metaBuild")

  // capture build logging
  val captureBuildLogging: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.scan.captureBuildLogging", "gradle.scan.captureBuildLogging")

  val captureResourceUsage: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.scan.captureResourceUsage")
  val captureScanWithoutTasks: PropertySettings.Setting[Boolean] = PropertySettings.Settings.flag("develocity.internal.scan.captureScanWithoutTasks", "gradle.internal.scan.captureScanWithoutTasks")

  // build cache
  val defaultLogLevel: PropertySettings.Setting[Level.Value] = PropertySettings.Settings.mapped("develocity.internal.cache.defaultLogLevel", "gradle.internal.buildCache.defaultLogLevel",  {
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
   * identity keeps the raw property text as the value.
   */
  val remoteUsername: PropertySettings.Setting[String] = PropertySettings.Settings.mapped("develocity.cache.remote.username", identity)
  val remotePassword: PropertySettings.Setting[String] = PropertySettings.Settings.mapped("develocity.cache.remote.password", identity)

  val daysToCapture: PropertySettings.Setting[Int] = PropertySettings.Settings.count("develocity.userCount.daysToCapture")

  val projectId: PropertySettings.Setting[ProjectId] = PropertySettings.Settings.mapped("develocity.projectId", ProjectId.apply)
  val edgeSelectionTimeout: PropertySettings.Setting[Duration] = PropertySettings.Settings.duration("develocity.edge.selection.timeout")

  /**
   * ConnectionSettingsFactory checks this key so a JVM-wide user agent takes precedence over one
   * passed in.
   */
  val userAgentKey: String = "http.agent"

  /**
   * Only the presence of the property counts; its value is ignored.
   */
  val dumpEnabled: Boolean = sys.props.contains("scan.dump")

  val ideaManagedKey = "idea.managed"

  // keys of the source that are known tags whose mapped name is not itself a key of the source
  def missingTagsIn(source: collection.Map[String, String]): Seq[(String, String)] = source.keys.filter(key => tags.contains(key) && !source.contains(tags(key))).map(key => key -> tags(key)).toSeq

}
