/*
 * Turns sbt fork settings into mapped file references for the forked JVM's home and working
 * directory. It also supplies a store for the resulting ForkOptions values.
 */
package com.torronix.develocity.agent.sbt.internal.scan.tasks

import java.io.{File => JFile}

import com.torronix.develocity.agent.sbt.internal.service.FileRefMapping
import com.torronix.scan.plugin.internal.pkgf.{g, i}
import sbt.{ForkOptions => SbtForkOptions}

object ForkDirsFactory extends Serializable {

  def getStore: i[ForkOptions] = {
    g.a[ForkOptions]()
  }

  // Unset directories fall back to the JVM's java.home and user.home.
  def createForkDirs(options: SbtForkOptions, fileRefFactory: FileRefMapping): ForkOptions = {
    val javaHome = options.javaHome.getOrElse(new JFile(System.getProperty("java.home")))
    // The fallback here is user.home, not user.dir, so an unset working directory is recorded as
    // the home directory.
    val workingDirectory = options.workingDirectory.getOrElse(new JFile(System.getProperty("user.home")))
    ForkOptions(
      fileRefFactory.mapFile(javaHome),
      fileRefFactory.mapFile(workingDirectory)
    )
  }
}
