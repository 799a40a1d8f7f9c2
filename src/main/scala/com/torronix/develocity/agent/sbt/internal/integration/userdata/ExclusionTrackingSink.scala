/*
 * Wraps a sink of type c and forwards tag, value and link events unchanged to the delegate. It
 * also keeps the tracker it was given, so callers can reach it through clearExclusions.
 */
package com.torronix.develocity.agent.sbt.internal.integration.userdata

import com.torronix.scan.plugin.internal.pkgb.pkgf.{c, e, g, i, j}

class ExclusionTrackingSink(exclusionTracker: e, delegate: c) extends c {

  override def a(timestamp: com.torronix.scan.plugin.internal.pkgd.pkga.c, tag: i): Unit = delegate.a(timestamp, tag)

  override def a(timestamp: com.torronix.scan.plugin.internal.pkgd.pkga.c, value: j): Unit = delegate.a(timestamp, value)

  override def a(timestamp: com.torronix.scan.plugin.internal.pkgd.pkga.c, link: g): Unit = delegate.a(timestamp, link)

  /**
   * Only calls a() on the tracker passed to the constructor.
   */
  def clearExclusions(): Unit = exclusionTracker.a()

}
