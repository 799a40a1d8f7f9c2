/*
 * A watchdog thread wakes every 100 ms and, each time checkInterval has elapsed, prints the stack
 * traces of the watched threads to standard output; requestStop or an interrupt ends it within one
 * sleep.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import scala.concurrent.duration.{Deadline, FiniteDuration}

object HungThreadDetector {
  class WatchdogThread(checkInterval: FiniteDuration, watchedThreads: Seq[Thread]) extends Thread("develocity-monitor-thread") {
    @volatile private var running = true
    private var deadline = checkInterval.fromNow

    override def run(): Unit = while (running && !isInterrupted) {
      try Thread.sleep(100)
      catch {
        case _: InterruptedException =>
          // Restoring the interrupt flag lets the loop's isInterrupted check end the thread.
          Thread.currentThread.interrupt()
      }
      if (deadline.isOverdue()) {
        watchedThreads.foreach(dumpStackTrace)
        deadline = checkInterval.fromNow
      }
    }

    def requestStop(): Unit = {
      running = false
    }

    private def dumpStackTrace(thread: Thread) = {
      println(s"${thread.getName} stack trace:")
      thread.getStackTrace.foreach(printFrame)
    }

    private def printFrame(frame: StackTraceElement) = {
      println(s"\tat $frame")
    }
  }
}
