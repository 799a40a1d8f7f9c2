// Stand-in for the outside snapshot API: the files and directories under a root (the root included,
// as path ""), taken when an entry is stored; it decides what goes into the archive.
package org.gradle.internal.snapshot

import java.io.File

final class FileSystemSnapshot private (val entries: Vector[FileSystemSnapshot.Entry])

object FileSystemSnapshot {
  /** `relativePath` uses '/' separators; the root itself is "". */
  final case class Entry(relativePath: String, isDirectory: Boolean)

  /** A snapshot of `root` as it is now: empty when it does not exist, in name order otherwise. */
  def of(root: File): FileSystemSnapshot = {
    def walk(f: File, rel: String): Vector[Entry] =
      if (f.isDirectory) {
        val children = Option(f.listFiles).map(_.sortBy(_.getName).toVector).getOrElse(Vector.empty)
        Entry(rel, isDirectory = true) +: children.flatMap(c => walk(c, if (rel.isEmpty) c.getName else s"$rel/${c.getName}"))
      } else if (f.exists) Vector(Entry(rel, isDirectory = false))
      else Vector.empty
    new FileSystemSnapshot(walk(root, ""))
  }
}
