// Stand-in for the outside build-scan event model: styled build log output and its owner.
package com.torronix.scan.eventmodel.sbt.output

import java.util.{List => JList}

import com.torronix.scan.eventmodel.sbt.SbtEnum

/** styles is null for unstyled text. */
final case class SbtOutputSpan_1_0(text: String, styles: JList[String])
/** spans is null for an empty line; owner is null when no task owns the output. */
final case class SbtOutputStyledText_1_1(spans: JList[SbtOutputSpan_1_0], owner: SbtOutputOwnerRef_1_0)
final case class SbtOutputOwnerRef_1_0(ownerType: SbtOutputOwnerRefType_1, id: Long)

final class SbtOutputOwnerRefType_1 private (n: String, o: Int) extends SbtEnum[SbtOutputOwnerRefType_1](n, o)

object SbtOutputOwnerRefType_1 {
  val TASK = new SbtOutputOwnerRefType_1("TASK", 0)
}
