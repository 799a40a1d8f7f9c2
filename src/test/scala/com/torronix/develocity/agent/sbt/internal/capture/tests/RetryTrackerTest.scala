/*
 * Checks RetryTracker's decision after each round of recorded test events: Continue while retries
 * remain, MaxRetriesExceeded once the configured retries are used up, and MaxFailuresExceeded when
 * one round has more failures than maxFailures. Each decision hands back the events recorded since
 * the previous one, grouped by suite in recording order, and reset starts the retry count again.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.api.configuration.TestRetry
import com.torronix.develocity.agent.sbt.internal.capture.tests.Fixtures._
import com.torronix.develocity.agent.sbt.internal.capture.tests.RetryTracker.{Continue, MaxFailuresExceeded, MaxRetriesExceeded}
import org.junit.Assert._
import org.junit.Test
import sbt.testing.Status

class RetryTrackerTest {

  /**
   * With maxRetries 2, the first two decisions continue and the third stops; each carries only the
   * events recorded in its own round.
   */
  @Test def retriesUpToMaxRetriesHandingBackEachRoundsEventsBySuite(): Unit = {
    val tracker = new RetryTracker(contextWith(TestRetry(maxRetries = 2)))
    val (one, two, three) = (event("a.A", "one", Status.Failure), event("a.A", "two"), event("b.B", "three"))
    tracker.recordEvent(one, "a.A")
    tracker.recordEvent(two, "a.A")
    tracker.recordEvent(three, "b.B")
    assertEquals(Continue(Map("a.A" -> List(one, two), "b.B" -> List(three))), tracker.nextDecision())
    tracker.recordEvent(one, "a.A")
    assertEquals(Continue(Map("a.A" -> List(one))), tracker.nextDecision())
    tracker.recordEvent(one, "a.A")
    assertEquals(MaxRetriesExceeded(Map("a.A" -> List(one))), tracker.nextDecision())
    // a new run starts counting again
    tracker.reset()
    // A round with no events still counts as a round: after reset it continues with an empty map.
    assertEquals(Continue(Map.empty), tracker.nextDecision())
    // without retries configured, the first decision stops
    assertTrue(new RetryTracker(contextWith(TestRetry())).nextDecision().isInstanceOf[MaxRetriesExceeded])
  }

  @Test def stopsWhenARoundHasMoreFailuresThanMaxFailures(): Unit = {
    val tracker = new RetryTracker(contextWith(TestRetry(maxRetries = 5, maxFailures = 2)))
    // skipped and ignored tests are no failures; errors are
    Seq(Status.Failure, Status.Error, Status.Skipped, Status.Ignored).foreach(s => tracker.recordEvent(event("a.A", s.name, s), "a.A"))
    assertTrue(tracker.nextDecision().isInstanceOf[Continue])
    // Three failures exceed 2, and the decision still carries all three events of the round.
    Seq(Status.Failure, Status.Error, Status.Failure).foreach(s => tracker.recordEvent(event("a.A", s.name, s), "a.A"))
    val decision = tracker.nextDecision()
    assertTrue(decision.isInstanceOf[MaxFailuresExceeded])
    assertEquals(3, decision.events("a.A").size)
    // failures are counted per round
    tracker.recordEvent(event("a.A", "x", Status.Failure), "a.A")
    // The previous round's three failures are not carried over: one failure is under the limit.
    assertTrue(tracker.nextDecision().isInstanceOf[Continue])
    // maxFailures 0 sets no limit
    val unlimited = new RetryTracker(contextWith(TestRetry(maxRetries = 1)))
    (1 to 10).foreach(i => unlimited.recordEvent(event("a.A", s"t$i", Status.Failure), "a.A"))
    // Ten failures in one round still continue because maxFailures is left at its default 0.
    assertTrue(unlimited.nextDecision().isInstanceOf[Continue])
  }
}
