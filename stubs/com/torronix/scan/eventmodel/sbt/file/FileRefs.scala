// Stand-in for the outside build-scan event model: file references relative to a root, and the
// roots of the build.
package com.torronix.scan.eventmodel.sbt.file

import java.util.TreeMap

import com.torronix.scan.eventmodel.sbt.SbtEnum

final case class SbtFileRef_1_0(root: SbtFileRefRootType_1, path: String)
/** Root directories by root type. */
final case class SbtFileRefRoots_1_0(roots: TreeMap[SbtFileRefRootType_1, String])

final class SbtFileRefRootType_1 private (n: String, o: Int) extends SbtEnum[SbtFileRefRootType_1](n, o)

object SbtFileRefRootType_1 {
  val BASEDIR = new SbtFileRefRootType_1("BASEDIR", 0)
  val SOURCE = new SbtFileRefRootType_1("SOURCE", 1)
  val ABSOLUTE = new SbtFileRefRootType_1("ABSOLUTE", 2)
  val MAVEN_LOCAL_REPOSITORY = new SbtFileRefRootType_1("MAVEN_LOCAL_REPOSITORY", 3)
  val USER_HOME = new SbtFileRefRootType_1("USER_HOME", 4)
  val SBT_HOME = new SbtFileRefRootType_1("SBT_HOME", 5)
  val IVY_HOME = new SbtFileRefRootType_1("IVY_HOME", 6)
}
