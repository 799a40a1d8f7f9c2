package com.torronix.develocity.agent.sbt.internal.service

import java.util.concurrent.atomic.AtomicReference

import com.torronix.scan.eventmodel.sbt.resourceusage.SbtResourceUsage_2_0
import com.torronix.scan.plugin.internal.AggregatorLifecycle
import com.torronix.scan.plugin.internal.resourceusage.ResourcesAggregator

import scala.concurrent.{ExecutionContext, Future}

/**
 * Holds reference to [[ResourcesAggregator]].
 */
object AggregatorHolder {

  private val aggregator: AtomicReference[ResourcesAggregator[SbtResourceUsage_2_0]] = new AtomicReference

  /**
   * Initialize the current aggregator.
   *
   * @throws IllegalStateException when the current aggregator is already initialized
   * @param newValue the new aggregator
   */
  def initialize(newValue: ResourcesAggregator[SbtResourceUsage_2_0]): Unit = {
    // getAndSet installs newValue even on a second call. The old aggregator is shut down, and
    // newValue stays current despite the exception.
    val previous = aggregator.getAndSet(newValue)
    if (previous != null) {
      AggregatorLifecycle.shutdown(previous)
      throw new IllegalStateException("ResourcesAggregator already initialized")
    }
  }

  /**
   * The current aggregator.
   *
   * @throws IllegalStateException when current aggregator is not initialized
   * @return current aggregator
   */
  def current: ResourcesAggregator[SbtResourceUsage_2_0] = {
    val current = aggregator.get
    if (current == null) {
      throw new IllegalStateException("ResourcesAggregator not initialized")
    }
    current
  }

  def shutdown(): Unit = {
    // Clearing first means a repeated or concurrent shutdown sees null and does nothing, so each
    // aggregator is shut down only once.
    val current = aggregator.getAndSet(null)
    if (current != null) {
      // Shuts the aggregator down asynchronously on the global execution context
      Future(AggregatorLifecycle.shutdown(current))(ExecutionContext.global)
    }
  }

}
