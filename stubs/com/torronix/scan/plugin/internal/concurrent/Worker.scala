// Stand-in for the outside worker: runs submitted work in order on one daemon thread named
// "gradle-enterprise-worker-N"; stop() waits for the queued work and ends the thread, and work
// submitted after that is dropped.
package com.torronix.scan.plugin.internal.concurrent

import java.util.concurrent.{Executors, RejectedExecutionException, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

class Worker {
  private val executor = Executors.newSingleThreadExecutor { (r: Runnable) =>
    val thread = new Thread(r, "gradle-enterprise-worker-" + Worker.counter.incrementAndGet())
    thread.setDaemon(true)
    thread
  }

  def execute(work: Runnable): Unit =
    try executor.execute(work)
    catch {
      case _: RejectedExecutionException =>
    }

  def b(work: Runnable): Unit = execute(work)

  def stop(): Unit = {
    executor.shutdown()
    executor.awaitTermination(Long.MaxValue, TimeUnit.MILLISECONDS)
  }
}

object Worker {
  private val counter = new AtomicInteger
}
