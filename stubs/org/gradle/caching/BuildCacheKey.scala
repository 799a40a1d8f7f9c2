// Stand-in for the outside build-cache API: the key of a cache entry, given as its hash in hex.
package org.gradle.caching

trait BuildCacheKey {
  def getHashCode: String
}
