/*
 * Hasher that can also hand back the accumulated Guava HashCode once every value has been added.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import com.torronix.develocity.agent.sbt.api.experimental.hash.Hasher
import com.google.common.hash.HashCode

trait CacheKeyHasher extends Hasher {
  def toHashCode: HashCode
}
