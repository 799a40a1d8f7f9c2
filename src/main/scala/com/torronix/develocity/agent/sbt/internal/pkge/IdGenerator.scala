package com.torronix.develocity.agent.sbt.internal.pkge

import java.util.UUID

import com.google.common.io.BaseEncoding
import com.torronix.develocity.agent.sbt.internal.model.UniqueId

import scala.util.matching.Regex

object IdGenerator {

  /**
   * Lower-case base32 encoding without padding
   */
  private val encoding: BaseEncoding = BaseEncoding.base32.lowerCase().omitPadding()

  /**
   * Generates unique identifier encoded as string. Unique ID matches [[getIdPattern() ID pattern]]
   */
  def newId(): UniqueId = {
    val uuid = UUID.randomUUID()
    val mostSignificantBits = uuid.getMostSignificantBits
    val leastSignificantBits = uuid.getLeastSignificantBits
    // 128 UUID bits in big-endian order. Base32 packs 5 bits per char, so 128 bits give
    // ceil(128/5) = 26 unpadded chars, matching getIdPattern.
    val bs = new Array[Byte](16)
    java.nio.ByteBuffer.wrap(bs)
      .putLong(mostSignificantBits)
      .putLong(leastSignificantBits)
    UniqueId(encoding.encode(bs))
  }

  /**
   * The class [a-z2-7] is exactly the lower-case base32 alphabet.
   */
  val getIdPattern: Regex = "^[a-z2-7]{26}$".r
}
