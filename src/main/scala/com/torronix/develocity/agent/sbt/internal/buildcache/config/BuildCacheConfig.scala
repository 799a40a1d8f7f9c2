package com.torronix.develocity.agent.sbt.internal.buildcache.config

import java.io.File
import java.time.Duration

import com.torronix.develocity.agent.sbt.internal.buildcache.cacheability.{BuildCacheSettings, BuildCacheabilityV1, EnabledCacheability}
import com.torronix.scan.agent.common.server.ServerAddress

final case class BuildCacheConfig(local: LocalBuildCacheConfiguration, remote: RemoteBuildCacheConfiguration)

case class LocalBuildCacheConfiguration(cacheability: BuildCacheabilityV1, storeEnabled: Boolean, directory: File,
                                        cleanup: LocalBuildCacheCleanupConfiguration) extends BuildCacheSettings {
  private var active = false

  def isActive: Boolean = active

  override def setActive(x: Boolean): Unit = active = x

  def enabled: Boolean = cacheability == EnabledCacheability
  def push: Boolean = storeEnabled
}

case class LocalBuildCacheCleanupConfiguration(enabled: Boolean, interval: Duration, retention: Duration) {
  def isActive: Boolean = enabled
}

/** Where the remote build cache is, and at which location when an edge node was discovered. */
case class BuildCacheServerEndpoint(address: ServerAddress, location: Option[String]) {
  /** The path under which the cache is served, if it is not the server's root. */
  def contextPath: Option[String] = Option(address.uri.getPath).filter(p => p.nonEmpty && p != "/")
}
