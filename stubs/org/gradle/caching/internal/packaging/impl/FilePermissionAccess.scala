// Stand-in for the outside build-cache API: reads and sets Unix permission bits of packed files.
package org.gradle.caching.internal.packaging.impl

import java.io.File

trait FilePermissionAccess {
  def getUnixMode(f: File): Int
  def chmod(f: File, mode: Int): Unit
}
