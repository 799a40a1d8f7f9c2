package com.torronix.develocity.agent.sbt.internal.logging

import java.io.{PrintWriter, StringWriter}

/** Formats the stack trace of a throwable as a string. */
object StackTraceFormatter {

  def formatStackTrace(t: Throwable): String = {
    val writer = new StringWriter()
    val printWriter = new PrintWriter(writer)
    try {
      t.printStackTrace(printWriter)
    }
    finally {
      // Closing flushes the PrintWriter into the StringWriter, so the toString below sees the
      // whole trace.
      printWriter.close()
    }
    writer.toString
  }

}
