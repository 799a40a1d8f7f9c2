/*
 * Wraps a Guava Hasher in the package-private HasherAdapter, exposing it as CacheKeyHasher.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import com.google.common.hash.Hasher

object HasherFactory {
  def wrap(hasher: Hasher): CacheKeyHasher =
    new HasherAdapter(hasher)
}
