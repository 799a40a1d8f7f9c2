// Stand-in for the outside build-scan event model: the common shape of its enum types (stable
// constants with a name and an ordinal, ordered by ordinal, printed by name).
package com.torronix.scan.eventmodel.sbt

abstract class SbtEnum[E <: SbtEnum[E]](val name: String, val ordinal: Int) extends Comparable[E] {
  def compareTo(o: E): Int = Integer.compare(ordinal, o.ordinal)
  override def toString: String = name
}
