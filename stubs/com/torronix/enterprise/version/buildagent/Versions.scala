// Stand-in for the outside version types: dotted versions that parse and compare numerically, the
// agent's own version, and the tool (sbt) a build agent runs in.
package com.torronix.enterprise.version.buildagent

import scala.util.Try

final class ToolVersion private (val asString: String, private val parts: Seq[Int]) {
  def compare(other: ToolVersion): Int =
    parts.zipAll(other.parts, 0, 0).map { case (x, y) => Integer.compare(x, y) }.find(_ != 0).getOrElse(0)

  def isOlderThan(other: ToolVersion): Boolean = compare(other) < 0

  def isAtLeast(other: ToolVersion): Boolean = compare(other) >= 0

  override def equals(o: Any): Boolean = o match {
    case v: ToolVersion => compare(v) == 0
    case _ => false
  }

  override def hashCode: Int = parts.reverse.dropWhile(_ == 0).hashCode

  override def toString: String = asString
}

object ToolVersion {
  /** Used where the tool's version is not known yet. */
  val DEFAULT: ToolVersion = parse("0.0.0")

  /** Numeric dotted prefix of the text: "1.10.7" and "1.10.7-RC1" both give 1.10.7. */
  def parse(text: String): ToolVersion = {
    val numeric = text.trim.takeWhile(c => c.isDigit || c == '.')
    new ToolVersion(text.trim, numeric.split('.').toSeq.filter(_.nonEmpty).map(p => Try(p.toInt).getOrElse(0)))
  }
}

final class BuildAgentVersion private (val asString: String) {
  /** Drops a qualifier such as "-SNAPSHOT" or "-rc-1". */
  def normalize: BuildAgentVersion = new BuildAgentVersion(asString.takeWhile(_ != '-'))

  def majorAndMinor(): String = normalize.asString.split('.').take(2).mkString(".")

  override def equals(o: Any): Boolean = o match {
    case v: BuildAgentVersion => v.asString == asString
    case _ => false
  }

  override def hashCode: Int = asString.hashCode

  override def toString: String = asString
}

object BuildAgentVersion {
  def parse(text: String): BuildAgentVersion = new BuildAgentVersion(text.trim)
}

final class BuildAgentToolType private (val name: String) {
  override def toString: String = name
}

object BuildAgentToolType {
  val SBT = new BuildAgentToolType("sbt")
}

final case class BuildAgentToolVersion(toolType: BuildAgentToolType, toolVersion: ToolVersion, agentVersion: BuildAgentVersion)

object BuildAgentToolVersion {
  def of(toolVersion: ToolVersion, agentVersion: BuildAgentVersion): BuildAgentToolVersion =
    BuildAgentToolVersion(BuildAgentToolType.SBT, toolVersion, agentVersion)
}
