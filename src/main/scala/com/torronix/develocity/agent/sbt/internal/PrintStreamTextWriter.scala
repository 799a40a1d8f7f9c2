/*
 * Prints text to a PrintStream, locking on the stream so concurrent callers don't interleave
 * within one call.
 */
package com.torronix.develocity.agent.sbt.internal

import java.io.PrintStream

import com.torronix.output.text.TextSink

class PrintStreamTextWriter(out: PrintStream) extends TextSink {

  override def text(text: String): Unit = {
    out.synchronized {
      out.print(text)
    }
  }
}
