package com.torronix.develocity.agent.sbt.internal.buildcache

import Interpolators._

import java.io.File
import java.nio.file.{attribute, FileSystems, Files}
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermission._

import scala.jdk.CollectionConverters._
import org.gradle.caching.internal.packaging.impl.FilePermissionAccess

object PlatformFilePermissionAccess extends FilePermissionAccess {

  /**
   * Checked once, against the default file system, when the object initialises. Files on any other
   * file system still follow this choice.
   */
  private val supportsPosix = FileSystems.getDefault.supportedFileAttributeViews.contains("posix")
  private val supportsDos = FileSystems.getDefault.supportedFileAttributeViews.contains("dos")

  private val modeBits = Map(
    OWNER_READ -> oct"400",
    OWNER_WRITE -> oct"200",
    OWNER_EXECUTE -> oct"100",
    GROUP_READ -> oct"40",
    GROUP_WRITE -> oct"20",
    GROUP_EXECUTE -> oct"10",
    OTHERS_READ -> oct"4",
    OTHERS_WRITE -> oct"2",
    OTHERS_EXECUTE -> oct"1"
  )

  private val modeOwnerGroupExecute = oct"110"
  private val modeOwnerGroupWrite = oct"220"
  private val modeOwnerGroupRead = oct"440"

  /**
    * Gets the permissions for the file that are relevant for cacheable entities to be reproducibly cached
    * as an integer in the format of Unix file permission bits. The actual number returned can be out of
    * the standard 7 bits range (less or more). Implementations are free to choose what to return.
    *
    * Examples of the permissions that are NOT reproducible across machines and CI workers
    * and therefore should not be included in the return value:
    * <ul>
    *     <li>Sticky bit</li>
    *     <li>Setgid</li>
    *     <li>Setuid</li>
    *     <li>Owner</li>
    *     <li>Group</li>
    * </ul>
    * <p>
    * The execution permission of owner/group/anybody is reproducible, however not all file systems support
    * all of them, e.g. DOS - in this case the execute permission should be granted (<code>chmod +x</code>).
    *
    * @param f the file to get permissions for
    * @return the permissions as an integer in the format of Unix file permission bits
    * @throws java.nio.file.NoSuchFileException when the file does not exist
    * @throws java.nio.file.AccessDeniedException if reading permissions is not allowed for the current process
    * @throws java.nio.file.FileSystemException if reading permissions is not supported by the file system
    */
  override def getUnixMode(f: File): Int =
    // POSIX is used when both views are supported. On DOS the result is 0770 for writable files
    // and 0550 for read-only ones, never with any "others" bits.
    if (supportsPosix) readPosixMode(f)
    else if (supportsDos) readDosMode(f)
    else defaultMode(f)

  override def chmod(file: File, mode: Int): Unit = {
    // Only the nine rwx bits are applied; setuid, setgid and sticky bits in mode are dropped. With
    // neither view supported, the call does nothing.
    if (supportsPosix) {
      import java.util._
      val set = new HashSet[PosixFilePermission]()
      for ((permission, mask) <- modeBits) {
        if ((mode & mask) != 0)
          set.add(permission)
      }
      Files.setPosixFilePermissions(file.toPath, set)
    } else if (supportsDos) {
      // DOS has one read-only flag, so only the owner write bit decides it. For example, mode 0555
      // makes the file read-only.
      dosAttributeView(file).setReadOnly((mode & modeBits(OWNER_WRITE)) == 0)
    }
  }

  private def readPosixMode(f: File) = {
    val permissions = Files
      .getPosixFilePermissions(f.toPath)
      .asScala
      .foldLeft(0)((acc, perm) => acc + modeBits(perm))
    permissions
  }

  private def readDosMode(f: File) = {
    val anyReadOnly = dosAttributeView(f).readAttributes.isReadOnly
    val ownerGroupWrite = if (anyReadOnly) 0 else modeOwnerGroupWrite
    modeOwnerGroupExecute + modeOwnerGroupRead + ownerGroupWrite
  }

  private def dosAttributeView(f: File) =
    Files.getFileAttributeView(f.toPath, classOf[attribute.DosFileAttributeView])

  private def defaultMode(f: File) =
    // A path that does not exist is not a directory, so it gets 0644.
    if (f.isDirectory) oct"755"
    else oct"644"

}
