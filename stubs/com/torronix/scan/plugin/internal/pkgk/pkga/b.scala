// Stand-in for the outside background executor: a fixed number of daemon threads; a task's
// failure goes to its handler.
package com.torronix.scan.plugin.internal.pkgk.pkga

import java.util.concurrent.{Executors, ThreadFactory}
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer

class b(threads: Int) {
  private val count = new AtomicInteger
  private val executor = Executors.newFixedThreadPool(threads, new ThreadFactory {
    def newThread(r: Runnable): Thread = {
      val t = new Thread(r, "background-executor-" + count.incrementAndGet())
      t.setDaemon(true)
      t
    }
  })

  def a(task: Runnable, onError: Consumer[Throwable]): Unit = executor.execute { () =>
    try task.run() catch { case t: Throwable => onError.accept(t) }
  }
}
