/*
 * Maps root types to directories for file references. The Maven local repository is always
 * included, and the user home is added when user.home is set. SbtDirectories also adds the base
 * dir, sbt home and an optional Ivy home.
 */
package com.torronix.develocity.agent.sbt.internal.pkge

import java.nio.file.Paths

import com.torronix.develocity.agent.sbt.internal.{DirectorySource, SbtDirectories}
import com.torronix.develocity.agent.sbt.internal.service.FileRefMapping
import com.torronix.scan.eventmodel.sbt.file.SbtFileRefRootType_1
import sbt.io.syntax.url

object FileRefRootMapper {

  private def mavenLocalPath = Paths.get(url(sbt.Resolver.mavenLocal.root).toURI)

  def rootsFor(paths: DirectorySource): FileRefMapping = {
    val common: Map[SbtFileRefRootType_1, java.nio.file.Path] =
      Map(
        SbtFileRefRootType_1.MAVEN_LOCAL_REPOSITORY -> mavenLocalPath
      ) ++ sys.props.get("user.home")
        .map(home => SbtFileRefRootType_1.USER_HOME -> Paths.get(home))
    // Any other DirectorySource adds no roots. Because extra is appended last, its entries win on
    // clashing keys.
    val extra = paths match {
      case x: SbtDirectories => Map(
        SbtFileRefRootType_1.MAVEN_LOCAL_REPOSITORY -> mavenLocalPath,
        SbtFileRefRootType_1.BASEDIR -> x.baseDir,
        SbtFileRefRootType_1.SBT_HOME -> x.sbtHome,
      ) ++ x.ivyHome.map(ivy => SbtFileRefRootType_1.IVY_HOME -> ivy)
      case _ => Map.empty
    }
    new FileRefMapping(common ++ extra)
  }
}
