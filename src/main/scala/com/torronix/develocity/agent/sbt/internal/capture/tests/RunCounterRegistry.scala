package com.torronix.develocity.agent.sbt.internal.capture.tests

import java.util.concurrent.atomic.AtomicLong

import com.torronix.scan.plugin.internal.pkgf.g
import sbt.testing.Selector

import scala.collection.mutable

object RunCounterRegistry {

  // Run counters per (test suite, selector) pair. Selectors are keyed by hash code: test-interface's
  // TestSelector compares its name by reference, so an equal selector from a forked JVM is not equal.
  private val counters: mutable.Map[(Long, Int), AtomicLong] = mutable.Map.empty

  private val recordStore: com.torronix.scan.plugin.internal.pkgf.i[SelectorRunRecord] =
    g.a[SelectorRunRecord]()

  private def getCounters: mutable.Map[(Long, Int), AtomicLong] = counters

  def getRecordStore: com.torronix.scan.plugin.internal.pkgf.i[SelectorRunRecord] = recordStore

  /**
   * Counts are kept per suite and selector pair: the first call for a pair gives run count 0 and
   * the next gives 1.
   */
  def nextRecord(testSuite: Long, selector: Selector): SelectorRunRecord =
    new SelectorRunRecord(testSuite, selector, getCounters.getOrElseUpdate((testSuite, selector.hashCode), new AtomicLong)
      .getAndIncrement)
}
