package com.torronix.develocity.agent.sbt.internal.buildcache.cacheability

/** Whether a build cache can be used, and why not. */
sealed trait BuildCacheabilityV1

case object EnabledCacheability extends BuildCacheabilityV1

sealed abstract class UnavailableCacheability(val reason: String) extends BuildCacheabilityV1

case object DisabledCacheability extends UnavailableCacheability("Disabled in the configuration")

case object DisabledRemoteCacheability extends UnavailableCacheability("Disabled in the configuration")

case object DiscoveredCacheability extends UnavailableCacheability("No build cache URL or Develocity server URL is configured")

/** A cache configuration that is marked active once the build uses it. */
trait BuildCacheSettings {
  def setActive(x: Boolean): Unit
}
