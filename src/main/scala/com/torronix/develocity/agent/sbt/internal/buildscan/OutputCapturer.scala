/*
 * Tees JVM and Scala console output into a listener by replacing System.out/err and
 * Console.out/err with TextPrintStream wrappers over the current streams. attach and detach must
 * both be called on the thread that built the object, with attach before detach. detach hands the
 * restore to a worker, which puts back the saved streams first and then closes the wrappers, so
 * the wrappers are closed only after they stop being installed.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.output.text.{TextPrintStream, TextSink}
import java.io.PrintStream

import com.torronix.scan.plugin.internal.concurrent.Worker
import com.torronix.develocity.agent.sbt.internal.{BuildLogForwarder => ConsoleOutputListener, PluginContext, PrintStreamTextWriter}

class OutputCapturer(ctx: PluginContext) {

  /**
   * The thread name is taken when the object is built; checkThread compares later callers against
   * it.
   */
  private val threadName = ThreadName.getCurrentThreadName
  private val scanContext = new ConsoleOutputListener(ctx)

  private var attached = false
  private var originalOut: PrintStream = _
  private var originalErr: PrintStream = _
  private var scalaOut: PrintStream = _
  private var scalaErr: PrintStream = _

  def attach(): Unit = {
    checkThread("attach()")
    require(!attached, "output capturer is already attached")

    originalOut = System.out
    System.setOut(wrapStream(originalOut))

    originalErr = System.err
    System.setErr(wrapStream(originalErr))

    scalaOut = Console.out
    val wrappedOut = wrapStream(scalaOut)
    Console.setOut(wrappedOut)

    scalaErr = Console.err
    val wrappedErr = wrapStream(scalaErr)
    Console.setErr(wrappedErr)

    attached = true
  }

  def detach(worker: Worker): Unit = {
    checkThread("detach()")
    require(attached, "output capturer was not attached")

    // The restore runs on the worker, so the attached flag and saved fields change only when that
    // task runs, not when detach returns.
    worker.execute(() => {
      val out = System.out
      val err = System.err

      System.setOut(originalOut)
      System.setErr(originalErr)

      out.close()
      err.close()

      originalOut = null
      originalErr = null

      val scalaOut = Console.out
      val scalaErr = Console.err

      Console.setOut(this.scalaOut)
      Console.setErr(this.scalaErr)

      scalaOut.close()
      scalaErr.close()

      this.scalaOut = null
      this.scalaErr = null

      attached = false
    })
  }

  private def checkThread(method: String): Unit = {
    require(ThreadName.getCurrentThreadName == threadName, s"$method must be called from thread '$threadName' but was called from thread '${ThreadName.getCurrentThreadName}'")
  }

  private def wrapStream(ps: PrintStream): TextPrintStream = {
    // Each wrapper still writes to the stream it wraps, through PrintStreamTextWriter, and also
    // passes the text to scanContext.
    new TextPrintStream(TextSink.create(new PrintStreamTextWriter(ps), scanContext))
  }

}
