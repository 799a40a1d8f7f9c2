// Stand-in for the outside file reference mapping: a file is referenced relative to the deepest
// known root that contains it, or by its absolute path under the default root.
package com.torronix.scan.plugin.internal.fileref.mapping

import java.io.File
import java.nio.file.Path
import java.util

import com.torronix.scan.plugin.internal.refs.hashable.HashableRef

import scala.collection.JavaConverters._

class RootRefMapping[R, F](rootPaths: util.Map[R, Path], defaultRoot: R, create: (R, String) => F) {
  private val normalizedRoots: Seq[(R, Path)] =
    rootPaths.asScala.toSeq.map { case (r, p) => r -> p.toAbsolutePath.normalize }.sortBy(-_._2.getNameCount)

  /** The roots as absolute paths. */
  def roots: util.Map[R, String] = {
    val map = new util.LinkedHashMap[R, String]
    normalizedRoots.foreach { case (r, p) => map.put(r, p.toString) }
    map
  }

  def fileRefOf(path: Path): HashableRef[F] = {
    val absolute = path.toAbsolutePath.normalize
    val (root, relative) = normalizedRoots.collectFirst {
      case (r, p) if absolute.startsWith(p) => r -> p.relativize(absolute).toString
    }.getOrElse(defaultRoot -> absolute.toString)
    val portable = relative.replace(File.separatorChar, '/')
    new HashableRef[F](create(root, portable), root, portable)
  }

  def mapFile(file: File): HashableRef[F] = fileRefOf(file.toPath)
  def fileRef(file: File): HashableRef[F] = fileRefOf(file.toPath)
  def resolve(path: Path): HashableRef[F] = fileRefOf(path)
}
