// Stand-in for the outside file API: the declared kind of an output tree's root.
package org.gradle.internal.file

sealed abstract class TreeType(val name: String) {
  override def toString: String = name
}

object TreeType {
  case object FILE extends TreeType("FILE")
  case object DIRECTORY extends TreeType("DIRECTORY")
}
