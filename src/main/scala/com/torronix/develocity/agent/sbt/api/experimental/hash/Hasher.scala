package com.torronix.develocity.agent.sbt.api.experimental.hash

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Path

/** Receives the values that make up a build cache key. */
trait Hasher {
  def putByte(b: Byte): Hasher
  def putBytes(bytes: Array[Byte]): Hasher
  def putBytes(bytes: Array[Byte], off: Int, len: Int): Hasher
  def putBytes(bytes: ByteBuffer): Hasher
  def putShort(s: Short): Hasher
  def putInt(i: Int): Hasher
  def putLong(l: Long): Hasher
  def putFloat(f: Float): Hasher
  def putDouble(d: Double): Hasher
  def putBoolean(b: Boolean): Hasher
  def putChar(c: Char): Hasher
  def putUnencodedChars(charSequence: CharSequence): Hasher
  def putString(charSequence: CharSequence, charset: Charset): Hasher
}

/** A value that puts itself into a hasher. */
trait HashableValue {
  def hash(hasher: Hasher): Unit
}

object HashableValue {

  /**
   * Hashes a value by what it holds: text and numbers as they are, options, collections and case
   * classes part by part (collections before functions, which Seq and Map also are). A function has no value to hash and puts a marker; any other object puts
   * its text if its class defines one, else its class name.
   */
  def of(value: Any): HashableValue = hasher => put(hasher, value)

  private def put(hasher: Hasher, value: Any): Unit = value match {
    case null => hasher.putByte(0)
    case s: String => hasher.putString(s, UTF_8)
    case b: Boolean => hasher.putBoolean(b)
    case i: Int => hasher.putInt(i)
    case l: Long => hasher.putLong(l)
    case p: Path => hasher.putString(p.toString, UTF_8)
    case f: File => hasher.putString(f.getPath, UTF_8)
    case h: HashableValue => h.hash(hasher)
    case o: Option[_] =>
      hasher.putBoolean(o.isDefined)
      o.foreach(put(hasher, _))
    case a: Array[_] => put(hasher, a.toSeq)
    case xs: Iterable[_] =>
      hasher.putInt(xs.size)
      xs.foreach(put(hasher, _))
    case _: Function0[_] | _: Function1[_, _] | _: Function2[_, _, _] => hasher.putString("<function>", UTF_8)
    case p: Product =>
      hasher.putString(p.productPrefix, UTF_8)
      p.productIterator.foreach(put(hasher, _))
    case other if other.getClass.getMethod("toString").getDeclaringClass != classOf[Object] => hasher.putString(other.toString, UTF_8)
    case other => hasher.putString(other.getClass.getName, UTF_8)
  }
}
