/*
 * Cacheable entity whose outputs are a fixed map of names to files. Visiting reports every entry
 * as a FILE tree in the map's iteration order, and the entity's type is its own runtime class.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import org.gradle.caching.internal.CacheableEntity
import org.gradle.caching.internal.CacheableEntity.CacheableTreeVisitor
import org.gradle.internal.file.TreeType

import java.io.File

class TreeOutputEntity(identity: String, displayName: String, parts: Map[String, File]) extends CacheableEntity {
  override def getIdentity: String = identity

  override def getDisplayName: String = displayName

  override def getType: Class[_] = getClass

  override def visitOutputTrees(visitor: CacheableTreeVisitor): Unit = {
    parts.foreach {
      case (s, file) => visitor.visitOutputTree(s, TreeType.FILE, file)
    }
  }
}
