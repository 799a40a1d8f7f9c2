// Stand-in for the outside build-cache API: an entity whose named output trees are cached, and a key
// that also carries its hash.
package org.gradle.caching.internal

import java.io.File

import org.gradle.caching.BuildCacheKey
import org.gradle.internal.file.TreeType
import org.gradle.internal.hash.HashCode

trait CacheableEntity {
  def getIdentity: String
  def getDisplayName: String
  def getType: Class[_]
  def visitOutputTrees(visitor: CacheableEntity.CacheableTreeVisitor): Unit
}

object CacheableEntity {
  trait CacheableTreeVisitor {
    def visitOutputTree(name: String, treeType: TreeType, root: File): Unit
  }
}

trait BuildCacheKeyInternal extends BuildCacheKey {
  def getHashCodeInternal: HashCode
}
