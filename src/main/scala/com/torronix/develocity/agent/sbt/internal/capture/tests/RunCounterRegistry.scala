package com.torronix.develocity.agent.sbt.internal.capture.tests

import java.util.concurrent.atomic.AtomicLong

import com.torronix.scan.plugin.internal.pkgf.g
import sbt.testing.Selector

import scala.collection.mutable

object RunCounterRegistry {

  // Run counters per (test suite, selector) pair.
  private val counters: mutable.Map[(Long, Selector), AtomicLong] = mutable.Map.empty

  private val recordStore: com.torronix.scan.plugin.internal.pkgf.i[SelectorRunRecord] =
    g.a[SelectorRunRecord]()

  private def getCounters: mutable.Map[(Long, Selector), AtomicLong] = counters

  def getRecordStore: com.torronix.scan.plugin.internal.pkgf.i[SelectorRunRecord] = recordStore

  /**
   * Counts are kept per suite and selector pair: the first call for a pair gives run count 0 and
   * the next gives 1.
   */
  def nextRecord(testSuite: Long, selector: Selector): SelectorRunRecord =
    new SelectorRunRecord(testSuite, selector, getCounters.getOrElseUpdate((testSuite, selector), new AtomicLong)
      .getAndIncrement)
}
