// Stand-in for the outside build-cache API: packs an entity's output trees into one zip archive with
// the origin metadata and the files' Unix modes, and unpacks it in place of the trees' contents.
package org.gradle.caching.internal.packaging.impl

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File}
import java.nio.file.{Files, StandardCopyOption}
import java.time.Duration
import java.util.Properties
import java.util.zip.{ZipEntry, ZipInputStream, ZipOutputStream}

import scala.collection.mutable.ListBuffer

import org.gradle.caching.internal.CacheableEntity
import org.gradle.caching.internal.origin.OriginMetadata
import org.gradle.internal.file.TreeType
import org.gradle.internal.hash.HashCode
import org.gradle.internal.snapshot.FileSystemSnapshot

/**
 * Archive layout: a tree `t` whose root is a file is the entry `tree-t`; a directory root is `tree-t/`
 * followed by `tree-t/<relative path>` entries (directories end with '/'); a missing root has no
 * entry. The last entry, `METADATA`, is a properties file: cacheKey, buildInvocationId,
 * executionTimeMillis and `mode.<entry name>` (Unix mode, decimal). The tree type (FILE or
 * DIRECTORY) does not change this: a FILE root may be a directory.
 */
final class ZipEntryPacker(permissions: FilePermissionAccess) {
  import ZipEntryPacker._

  /** The archive and its entry count; trees without a snapshot in `snapshots` are snapshotted now. */
  def pack(entity: CacheableEntity, snapshots: Map[String, FileSystemSnapshot], origin: OriginMetadata): (Array[Byte], Int) = {
    val bytes = new ByteArrayOutputStream
    val zip = new ZipOutputStream(bytes)
    val metadata = new Properties
    var count = 0
    try {
      for ((tree, root) <- trees(entity); entry <- snapshots.getOrElse(tree, FileSystemSnapshot.of(root)).entries) {
        val file = if (entry.relativePath.isEmpty) root else new File(root, entry.relativePath)
        val name = TreePrefix + tree + (if (entry.relativePath.isEmpty) "" else "/" + entry.relativePath) + (if (entry.isDirectory) "/" else "")
        zip.putNextEntry(new ZipEntry(name))
        if (!entry.isDirectory) Files.copy(file.toPath, zip)
        zip.closeEntry()
        metadata.setProperty(ModePrefix + name, permissions.getUnixMode(file).toString)
        count += 1
      }
      metadata.setProperty("cacheKey", origin.getBuildCacheKey.toString)
      metadata.setProperty("buildInvocationId", origin.getBuildInvocationId)
      metadata.setProperty("executionTimeMillis", origin.getExecutionTime.toMillis.toString)
      zip.putNextEntry(new ZipEntry(MetadataEntry))
      metadata.store(zip, null)
      zip.closeEntry()
    } finally zip.close()
    (bytes.toByteArray, count + 1)
  }

  /** Deletes the entity's tree roots, extracts the archive into them, and gives its origin and entry count. */
  def unpack(entity: CacheableEntity, archive: Array[Byte]): (OriginMetadata, Int) = {
    val roots = trees(entity).toMap
    roots.values.foreach(delete)
    val metadata = new Properties
    val written = ListBuffer.empty[(String, File)]
    var count = 0
    val zip = new ZipInputStream(new ByteArrayInputStream(archive))
    try {
      for (entry <- Iterator.continually(zip.getNextEntry).takeWhile(_ != null)) {
        count += 1
        val name = entry.getName
        if (name == MetadataEntry) metadata.load(zip)
        else {
          val (tree, rest) = name.stripPrefix(TreePrefix).span(_ != '/')
          for (root <- roots.get(tree)) {
            val file = if (rest.length <= 1) root else new File(root, rest.substring(1))
            if (entry.isDirectory) file.mkdirs()
            else {
              Option(file.getParentFile).foreach(_.mkdirs())
              Files.copy(zip, file.toPath, StandardCopyOption.REPLACE_EXISTING)
            }
            written += name -> file
          }
        }
      }
    } finally zip.close()
    def property(key: String) = Option(metadata.getProperty(key)).getOrElse(throw new IllegalStateException(s"Cache entry has no $key"))
    // Children first, so that a directory made read-only does not block its contents.
    for ((name, file) <- written.reverseIterator; mode <- Option(metadata.getProperty(ModePrefix + name)))
      permissions.chmod(file, mode.toInt)
    val origin = OriginMetadata(
      HashCode.fromString(property("cacheKey")),
      property("buildInvocationId"),
      Duration.ofMillis(property("executionTimeMillis").toLong)
    )
    (origin, count)
  }

  private def trees(entity: CacheableEntity): Seq[(String, File)] = {
    val found = ListBuffer.empty[(String, File)]
    entity.visitOutputTrees(new CacheableEntity.CacheableTreeVisitor {
      def visitOutputTree(name: String, treeType: TreeType, root: File): Unit = found += name -> root
    })
    found.toList
  }

  private def delete(f: File): Unit = {
    if (f.isDirectory && !Files.isSymbolicLink(f.toPath)) Option(f.listFiles).foreach(_.foreach(delete))
    f.delete()
  }
}

object ZipEntryPacker {
  private val TreePrefix = "tree-"
  private val ModePrefix = "mode."
  private val MetadataEntry = "METADATA"
}
