/*
 * Enumerates the test framework groups the agent distinguishes, with Other for anything
 * unrecognised.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import sbt.testing.TestSelector

/**
 * This represents our way of grouping test frameworks.
 */
sealed trait TestFrameworkKind

object TestFrameworkKind {
  case object JUnit4                                                extends TestFrameworkKind
  case object MUnit                                                 extends TestFrameworkKind {
    /**
     * Matches when the test name starts with the suite name plus .beforeAll or .afterAll; for
     * suite FooSuite, FooSuite.afterAll matches while a test named afterAll alone does not.
     */
    def isLifecycleSelector(suiteName: String, selector: TestSelector): Boolean =
      selector.testName().startsWith(suiteName + ".beforeAll") || selector.testName().startsWith(suiteName + ".afterAll")
  }
  case object Other                                                 extends TestFrameworkKind
  case object ScalaCheck                                            extends TestFrameworkKind
  case object UTest                                                 extends TestFrameworkKind
}
