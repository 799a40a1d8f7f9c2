/*
 * Holds the resolved remote build cache settings and exposes them through the BuildCacheSettings
 * names enabled, push and server. It also carries a mutable active flag that is set after
 * construction and read back through isActive.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.config

import com.torronix.develocity.agent.sbt.api.configuration.{ProjectId, RemoteBuildCache}
import com.torronix.develocity.agent.sbt.internal.buildcache.cacheability.{BuildCacheSettings, BuildCacheabilityV1, EnabledCacheability}
import com.torronix.scan.agent.common.server.proxy.SystemProperty

case class RemoteBuildCacheConfiguration(
  cacheability: BuildCacheabilityV1,
  storeEnabled: Boolean,
  details: Option[BuildCacheServerEndpoint],
  proxies: java.util.List[SystemProperty],
  usernameAndPassword: Option[RemoteBuildCache#UsernameAndPassword],
  accessKey: Option[String],
  allowUntrustedServer: Boolean,
  allowInsecureProtocol: Boolean,
  useExpectContinue: Boolean,
  userAgent: String,
  projectId: ProjectId)
  extends BuildCacheSettings {

  /**
   * This is the only mutable state; it stays false until setActive is called, so logConfiguration
   * treats the remote cache as inactive before then.
   */
  private var active = false

  /**
   * Only EnabledCacheability counts as enabled; disabled and discovered cacheability both give
   * false here.
   */
  def enabled: Boolean = cacheability == EnabledCacheability
  def push: Boolean = storeEnabled
  def server: Option[BuildCacheServerEndpoint] = details

  def isActive: Boolean = active

  override def setActive(x: Boolean): Unit = {
    this.active = x
  }

  // Username and password take precedence over the access key.
  val credentials: Option[Either[RemoteBuildCache#UsernameAndPassword, String]] = {
    // Example: with both username and password and an access key set, the result is Left of the
    // pair, and the key is never used for credentials.
    usernameAndPassword.map(Left(_)).orElse(accessKey.map(Right(_)))
  }
}
