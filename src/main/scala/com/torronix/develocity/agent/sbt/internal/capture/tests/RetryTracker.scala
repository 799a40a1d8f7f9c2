/*
 * Buffers test events by top-level suite and, once per run round, decides whether retrying may
 * continue. The retry policy is read lazily from the context on first use. nextDecision bumps the
 * retry count, checks it and then the round's failure count against the policy, and returns the
 * buffered events inside the chosen decision, emptying the buffer and zeroing failures.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.api.configuration.TestRetry
import com.torronix.develocity.agent.sbt.internal.ContextAccess
import com.torronix.develocity.agent.sbt.internal.pkge.pkge.FailureFilter
import com.torronix.develocity.agent.sbt.internal.capture.tests.RetryTracker.{Continue, MaxFailuresExceeded, MaxRetriesExceeded, RetryDecision}
import sbt.testing.Event

import scala.collection.mutable

class RetryTracker(private var contextAccess: ContextAccess) {
  private var retryPolicy: TestRetry = _
  @volatile
  private var retryPolicyLoaded = false
  private var retryCount        = 0
  private var failureCount      = 0
  private val eventsBySuite     = mutable.Map.empty[String, mutable.ListBuffer[Event]]

  // The context is only needed until the retry policy has been read once.
  private def loadRetryPolicy: TestRetry = {
    this.synchronized {
      if (!retryPolicyLoaded) {
        retryPolicy = contextAccess.context.settings.testRetry
        retryPolicyLoaded = true
      }
    }
    contextAccess = null
    retryPolicy
  }

  /**
   * The volatile flag lets calls after the first skip the lock.
   */
  private def currentRetryPolicy: TestRetry = if (!retryPolicyLoaded) loadRetryPolicy else retryPolicy

  def nextDecision(): RetryDecision = {
    retryCount += 1
    // With maxRetries 2, the third call gets retryCount 3 and stops here; maxFailures 0 turns the
    // failure check off.
    if (retryCount > currentRetryPolicy.maxRetries) MaxRetriesExceeded(drainEventsBySuite())
    else if (currentRetryPolicy.maxFailures > 0 && failureCount > currentRetryPolicy.maxFailures)
      MaxFailuresExceeded(drainEventsBySuite())
    else Continue(drainEventsBySuite())
  }

  def recordEvent(event: Event, topLevelSuiteName: String): Unit = {
    if (FailureFilter.isFailure(event)) failureCount += 1
    eventsBySuite.getOrElseUpdate(topLevelSuiteName, mutable.ListBuffer.empty) += event
  }

  /**
   * Buffered events are kept; only the counters restart.
   */
  def reset(): Unit = {
    retryCount = 0
    failureCount = 0
  }

  private def drainEventsBySuite(): Map[String, List[Event]] = {
    val map = eventsBySuite.toMap.mapValues(_.toList)
    eventsBySuite.clear()
    // Zeroed here so each decision judges only failures recorded since the previous one.
    failureCount = 0
    map
  }
}

object RetryTracker {
  sealed trait RetryDecision {

    /** Events grouped by top-level suite name. */
    def events: Map[String, List[Event]]

  }
  case class Continue(events: Map[String, List[Event]])            extends RetryDecision
  case class MaxRetriesExceeded(events: Map[String, List[Event]])  extends RetryDecision
  case class MaxFailuresExceeded(events: Map[String, List[Event]]) extends RetryDecision
}
