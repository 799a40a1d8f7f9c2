/*
 * Helpers to time a block of code and to find live worker threads by name.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.settings.SystemProperties

import java.util.concurrent.TimeUnit

import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters._

object WorkerThreadUtils {

  /**
   * Prints the elapsed time only when the monitorExecution property is on (off by default), even
   * if the block throws; milliseconds are truncated, so 1.9 ms prints as 1 millisecond.
   */
  @inline def timeBlock[T](msg: String)(block: => T): T = {
    val nanoTime = System.nanoTime()
    try block
    finally {
      val elapsed = System.nanoTime() - nanoTime
      if (SystemProperties.monitorExecution.getOrElse(sys.props, () => false)) {
        println(msg + " took:\t" + Duration(TimeUnit.NANOSECONDS.toMillis(elapsed), TimeUnit.MILLISECONDS))
      }
    }
  }

  def getWorkerThreads: collection.Set[Thread] =
    Thread.getAllStackTraces.keySet.asScala.filter(isWorkerThread)

  def isWorkerThread(thread: Thread): Boolean =
    thread.getName.startsWith("gradle-enterprise-worker-")

}
