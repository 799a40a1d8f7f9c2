/*
 * Identifies one run of a test selector within a suite, numbered by its zero-based run count, and
 * takes a unique id from the registry's shared record store when constructed.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.scan.plugin.internal.pkgf.b
import sbt.testing.Selector

class SelectorRunRecord(
  private val testSuite: Long,
  private val selector: Selector,
  /**
   * zero based count of the number of times a specific selector has triggered a test to run.
   */
  private val runCount: Long
) extends b {

  /**
   * Computed once at construction, so each instance keeps the id the store gave it.
   */
  private val uniqueId = RunCounterRegistry.getRecordStore.c(this).a

  def getUniqueId: Long = uniqueId

  /**
   * Writes the suite, a tag naming the selector type followed by that type's own fields, and
   * finally the run count, always in this order.
   */
  override def a(spec: com.torronix.scan.plugin.internal.pkgf.a): Unit = {
    spec.a(testSuite)
    selector match {
      case s: sbt.testing.TestSelector =>
        spec.a("TestSelector")
        spec.a(s.testName)
      case s: sbt.testing.NestedTestSelector =>
        spec.a("NestedTestSelector")
        spec.a(s.suiteId)
        spec.a(s.testName)
      case s: sbt.testing.NestedSuiteSelector =>
        spec.a("NestedSuiteSelector")
        spec.a(s.suiteId)
      case _: sbt.testing.SuiteSelector =>
        spec.a("SuiteSelector")
      case s: sbt.testing.TestWildcardSelector =>
        spec.a("TestWildcardSelector")
        spec.a(s.testWildcard)
    }
    spec.a(runCount)
  }
}
