/*
 * Gives the calling thread's name; OutputCapturer uses it to keep attach and detach on one thread.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import java.lang.Thread.currentThread

object ThreadName {

  def getCurrentThreadName: String = currentThread().getName

}
