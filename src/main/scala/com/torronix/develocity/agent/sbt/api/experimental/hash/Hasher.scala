package com.torronix.develocity.agent.sbt.api.experimental.hash

import java.nio.ByteBuffer
import java.nio.charset.Charset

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
