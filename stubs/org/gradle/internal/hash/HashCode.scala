// Stand-in for the outside hashing API: hash bytes, shown as lower-case hex.
package org.gradle.internal.hash

final class HashCode private (bytes: Array[Byte]) {
  def toByteArray: Array[Byte] = bytes.clone()

  override def toString: String = bytes.map(b => f"${b & 0xff}%02x").mkString

  override def equals(other: Any): Boolean = other match {
    case h: HashCode => java.util.Arrays.equals(bytes, h.toByteArray)
    case _ => false
  }

  override def hashCode: Int = java.util.Arrays.hashCode(bytes)
}

object HashCode {
  def fromBytes(bytes: Array[Byte]): HashCode = new HashCode(bytes.clone())

  def fromString(hex: String): HashCode = {
    require(hex.nonEmpty && hex.length % 2 == 0, s"Not a hash code: '$hex'")
    new HashCode(hex.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray)
  }
}
