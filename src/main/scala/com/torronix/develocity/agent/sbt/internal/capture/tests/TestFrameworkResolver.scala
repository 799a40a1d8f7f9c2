/*
 * Maps a framework implementation class name to a TestFrameworkKind by checking sbt's known class
 * names for JUnit, MUnit and ScalaCheck, then a local uTest set, in that order.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.internal.capture.tests.TestFrameworkKind.{JUnit4, MUnit, Other, ScalaCheck, UTest}
import sbt.TestFrameworks

private[tests] object TestFrameworkResolver {

  /**
   * The first matching list wins; names found in none yield Other.
   */
  def frameworkFor(name: String): TestFrameworkKind = {
    if (TestFrameworks.JUnit.implClassNames.contains(name)) {
      JUnit4
    } else if (TestFrameworks.MUnit.implClassNames.contains(name)) {
      MUnit
    } else if (TestFrameworks.ScalaCheck.implClassNames.contains(name)) {
      ScalaCheck
    } else if (knownUtestFrameworks.contains(name)) {
      UTest
    } else {
      Other
    }
  }

  /**
   * Known implementation class names of the uTest framework.
   */
  private val knownUtestFrameworks: Set[String] = Set(
    "utest.runner.Framework"
  )

}
