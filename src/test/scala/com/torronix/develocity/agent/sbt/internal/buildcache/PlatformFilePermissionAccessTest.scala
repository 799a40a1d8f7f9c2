/*
 * Checks that chmod followed by getUnixMode round-trips the nine rwx permission bits for files and
 * directories, and that higher mode bits are dropped.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class PlatformFilePermissionAccessTest {
  @Test def modesAreTheNineUnixPermissionBits(): Unit = {
    val file = Files.createTempFile("mode", ".txt").toFile
    val dir = Files.createTempDirectory("mode").toFile
    // Modes are written as octal text and parsed with radix 8, so "640" becomes 416, and compared
    // as octal text so a failure reads as a familiar mode.
    for ((f, mode) <- Seq(file -> Integer.parseInt("640", 8), file -> Integer.parseInt("755", 8), dir -> Integer.parseInt("750", 8))) {
      PlatformFilePermissionAccess.chmod(f, mode)
      assertEquals(Integer.toOctalString(mode), Integer.toOctalString(PlatformFilePermissionAccess.getUnixMode(f)))
    }
    // setuid, setgid and sticky bits are not kept
    PlatformFilePermissionAccess.chmod(file, Integer.parseInt("7644", 8))
    // Octal 7644 carries setuid, setgid and sticky above the 644 rwx bits; only the low nine bits,
    // 644, are expected back.
    assertEquals("644", Integer.toOctalString(PlatformFilePermissionAccess.getUnixMode(file)))
  }
}
