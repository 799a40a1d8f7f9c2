// Stand-in for the outside text output: a sink of text, a tee of two sinks, and a PrintStream that
// decodes what is written to it as UTF-8 and hands the text to a sink.
package com.torronix.output.text

import java.io.{OutputStream, PrintStream}
import java.nio.{ByteBuffer, CharBuffer}
import java.nio.charset.{CodingErrorAction, StandardCharsets}

trait TextSink {
  def text(text: String): Unit
}

object TextSink {
  def create(first: TextSink, second: TextSink): TextSink = new TextSink {
    override def text(text: String): Unit = {
      first.text(text)
      second.text(text)
    }
  }
}

class TextPrintStream(sink: TextSink) extends PrintStream(new Utf8TextStream(sink), true, "UTF-8")

/** Decodes each write; an incomplete multibyte sequence at the end waits for the next write. */
private final class Utf8TextStream(sink: TextSink) extends OutputStream {
  private val decoder = StandardCharsets.UTF_8.newDecoder()
    .onMalformedInput(CodingErrorAction.REPLACE)
    .onUnmappableCharacter(CodingErrorAction.REPLACE)
  private var pending = Array.emptyByteArray

  override def write(b: Int): Unit = write(Array(b.toByte), 0, 1)

  override def write(bytes: Array[Byte], off: Int, len: Int): Unit = decode(bytes, off, len, end = false)

  override def close(): Unit = decode(Array.emptyByteArray, 0, 0, end = true)

  private def decode(bytes: Array[Byte], off: Int, len: Int, end: Boolean): Unit = synchronized {
    val in = ByteBuffer.allocate(pending.length + len).put(pending).put(bytes, off, len)
    in.flip()
    // UTF-8 never decodes to more chars than it has bytes (a replaced byte gives one char).
    val out = CharBuffer.allocate(in.remaining + 1)
    decoder.decode(in, out, end)
    if (end) {
      decoder.flush(out)
      decoder.reset()
    }
    pending = new Array[Byte](in.remaining)
    in.get(pending)
    out.flip()
    if (out.hasRemaining) sink.text(out.toString)
  }
}
