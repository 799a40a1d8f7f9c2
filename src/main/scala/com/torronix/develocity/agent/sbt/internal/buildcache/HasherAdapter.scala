/*
 * Adapts a Guava Hasher to the plugin's public Hasher interface. Each public put method calls the
 * putRaw overload with the same arguments, which forwards to the matching Guava call and returns
 * this adapter, so calls chain. State builds up in the one wrapped Guava hasher across every call
 * until toHashCode finishes it.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.nio.ByteBuffer
import com.torronix.develocity.agent.sbt.api.experimental.hash.{Hasher => DevelocityHasher}
import com.google.common.hash.{HashCode, Hasher}

import java.nio.charset.Charset

private class HasherAdapter(hasher: Hasher) extends CacheKeyHasher {

  /**
   * The putRaw overloads are the only place each Guava put is called; they return the concrete
   * adapter type rather than the API type.
   */
  def putRaw(b: Byte): HasherAdapter = {
    hasher.putByte(b)
    this
  }

  def putRaw(bytes: Array[Byte]): HasherAdapter = {
    hasher.putBytes(bytes)
    this
  }

  def putRaw(bytes: Array[Byte], off: Int, len: Int): HasherAdapter = {
    hasher.putBytes(bytes, off, len)
    this
  }

  def putRaw(bytes: ByteBuffer): HasherAdapter = {
    hasher.putBytes(bytes)
    this
  }

  def putRaw(s: Short): HasherAdapter = {
    hasher.putShort(s)
    this
  }

  def putRaw(i: Int): HasherAdapter = {
    hasher.putInt(i)
    this
  }

  def putRaw(l: Long): HasherAdapter = {
    hasher.putLong(l)
    this
  }

  def putRaw(f: Float): HasherAdapter = {
    hasher.putFloat(f)
    this
  }

  def putRaw(d: Double): HasherAdapter = {
    hasher.putDouble(d)
    this
  }

  def putRaw(b: Boolean): HasherAdapter = {
    hasher.putBoolean(b)
    this
  }

  def putRaw(c: Char): HasherAdapter = {
    hasher.putChar(c)
    this
  }

  /**
   * Feeds the raw UTF-16 chars without encoding, so the hash differs from the charset overload
   * even for the same text.
   */
  def putRaw(charSequence: CharSequence): HasherAdapter = {
    hasher.putUnencodedChars(charSequence)
    this
  }

  def putRaw(charSequence: CharSequence, charset: Charset): HasherAdapter = {
    hasher.putString(charSequence, charset)
    this
  }

  /**
   * Guava leaves a hasher's behaviour unspecified after hash is called, so call this once, after
   * every value has been added.
   */
  def toHashCode: HashCode = hasher.hash

  /**
   * The overrides below return the same adapter, typed as the API Hasher.
   */
  override def putString(charSequence: CharSequence, charset: Charset): DevelocityHasher = putRaw(charSequence, charset)

  override def putUnencodedChars(charSequence: CharSequence): DevelocityHasher = putRaw(charSequence)

  override def putChar(c: Char): DevelocityHasher = putRaw(c)

  override def putBoolean(b: Boolean): DevelocityHasher = putRaw(b)

  override def putDouble(d: Double): DevelocityHasher = putRaw(d)

  override def putFloat(f: Float): DevelocityHasher = putRaw(f)

  override def putLong(l: Long): DevelocityHasher = putRaw(l)

  override def putInt(i: Int): DevelocityHasher = putRaw(i)

  override def putShort(s: Short): DevelocityHasher = putRaw(s)

  override def putBytes(bytes: ByteBuffer): DevelocityHasher = putRaw(bytes)

  override def putBytes(bytes: Array[Byte], off: Int, len: Int): DevelocityHasher = putRaw(bytes, off, len)

  override def putBytes(bytes: Array[Byte]): DevelocityHasher = putRaw(bytes)

  override def putByte(b: Byte): DevelocityHasher = putRaw(b)
}
