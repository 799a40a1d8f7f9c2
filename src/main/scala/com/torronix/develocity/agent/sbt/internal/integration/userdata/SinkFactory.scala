/*
 * Builds an ExclusionTrackingSink around a delegate made by d.a. The same tracker instance goes
 * both to the wrapper and into d.a, so clearExclusions acts on the tracker the delegate was built
 * with.
 */
package com.torronix.develocity.agent.sbt.internal.integration.userdata

import java.util

import com.torronix.scan.eventmodel.sbt.{SbtUserLink_1_0, SbtUserNamedValue_1_0, SbtUserTag_1_0}
import com.torronix.scan.plugin.internal.pkgb.pkgf._
import com.torronix.scan.plugin.internal.pkgg.a

object SinkFactory {

  def createSink(eventSink: com.torronix.scan.plugin.internal.pkgd.b, feedbackReporter: util.function.Supplier[a]): ExclusionTrackingSink = {
    val exclusionTracker = new b(new com.torronix.scan.plugin.internal.pkgg.b(feedbackReporter), e.c.JOIN_WITH_PREFIX)

    // Each lambda maps a user tag, named value or link onto its sbt event-model type before it
    // reaches eventSink.
    new ExclusionTrackingSink(
      exclusionTracker,
      d.a(eventSink, exclusionTracker,
        (tag: i) => new SbtUserTag_1_0(tag.a),
        (value: j) => new SbtUserNamedValue_1_0(value.a, value.b),
        (link: g) => new SbtUserLink_1_0(link.a, link.b))
    )
  }
}
