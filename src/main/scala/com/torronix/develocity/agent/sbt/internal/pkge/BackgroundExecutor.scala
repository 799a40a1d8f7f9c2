/*
 * Creates one shared b with argument 1 lazily, on the first submit, using double-checked locking
 * on a volatile flag, and passes each task and its error handler to it.
 */
package com.torronix.develocity.agent.sbt.internal.pkge

import java.util.function.Consumer

import com.torronix.scan.plugin.internal.pkgk.pkga.b

// Executor for background tasks, created on first use
object BackgroundExecutor {

  @volatile private var initialized = false
  private var executor: b = _

  private def getExecutor: b = {
    if (!initialized) {
      initExecutor
    } else {
      executor
    }
  }

  private def initExecutor: b = {
    synchronized {
      if (!initialized) {
        // The flag is set only after executor is assigned.
        executor = new b(1)
        initialized = true
      }
    }
    executor
  }

  def submit(task: Runnable, errorHandler: Consumer[Throwable]): Unit = {
    getExecutor.a(task, errorHandler)
  }

}
