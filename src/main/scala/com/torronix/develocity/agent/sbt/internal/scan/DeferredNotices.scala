package com.torronix.develocity.agent.sbt.internal
package scan

import com.torronix.scan.plugin.internal.concurrent.Worker

import scala.collection.mutable

/** Notices for the user that wait until the build scan is done, then are shown as warnings. */
class DeferredNotices(ctx: PluginContext) {
  private val notices = mutable.ListBuffer.empty[String]

  def add(notice: String): Unit = synchronized(notices += notice)

  def flush(): Unit = {
    val pending = synchronized {
      val all = notices.toList
      notices.clear()
      all
    }
    pending.foreach(ctx.getLogger.warn(_))
  }

  def flushOn(worker: Worker): Unit = worker.execute(() => flush())
}
