/*
 * Adapts a Gradle HashCode into a BuildCacheKeyInternal, and uses the hash's string form as the
 * key's text.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import org.gradle.caching.internal.BuildCacheKeyInternal
import org.gradle.internal.hash.HashCode

object SbtBuildCacheKeys {

  private[buildcache] case class SbtBuildCacheKey(getHashCodeInternal: HashCode) extends BuildCacheKeyInternal {
    override def getHashCode: String = getHashCodeInternal.toString
    /**
     * Printing the key gives the same text as getHashCode.
     */
    override def toString: String = getHashCode
  }

}
