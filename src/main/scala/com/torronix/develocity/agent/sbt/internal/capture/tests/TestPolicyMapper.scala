/*
 * Turns sbt test groups and the configured test frameworks into a TestClassRegistry keyed by test
 * class name. Each test records its group's run policy and a TestFrameworkKind. buildMapping first
 * pairs every framework fingerprint with its framework. It then walks each group's tests and picks
 * the first pair whose fingerprint sbt matches against the test's.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.internal.capture.tests.TestClassRegistry.TestClassInfo
import sbt.Tests.{Group, TestRunPolicy}
import sbt.testing.{Fingerprint, Framework}
import sbt.TestFramework

object TestPolicyMapper {

  /**
   * buildMapping returns a fresh registry and never replaces this one, so getRoutes yields the
   * registry built from an empty map.
   */
  private val routes = new TestClassRegistry(Map.empty)

  def getRoutes: TestClassRegistry = routes

  def buildMapping(testGroups: List[Group], frameworks: List[Framework]): TestClassRegistry = {
    // pair every fingerprint of each framework with that framework
    val fingerprints = frameworks.flatMap(pairFingerprints)

    // build TestClassRegistry
    val routes = for {
      group      <- testGroups
      policy     = runPolicyFor(group)
      testDefintion <- group.tests
      kind       = findHandler(testDefintion.fingerprint, fingerprints)
    } yield (testDefintion.name, new TestClassInfo(policy, kind))

    // If two groups hold the same test name, toMap keeps the later entry.
    new TestClassRegistry(routes.toMap)

  }

  private def findHandler(testFingerprint: Fingerprint, pairs: List[(Fingerprint, Framework)]): TestFrameworkKind = {
    // The first matching pair wins, so framework order decides ties. With no match the kind falls
    // back to Other.
    pairs.collectFirst({
      case (fingerprint, framework) if TestFramework.matches(fingerprint, testFingerprint) => {
        TestFrameworkResolver.frameworkFor(framework.getClass.getName)
      }
    }).getOrElse(TestFrameworkKind.Other)

  }

  private def runPolicyFor(group: Group): TestRunPolicy = group.runPolicy

  private def pairFingerprints(framework: Framework) = {
    framework.fingerprints.map(fingerprint => (fingerprint, framework))
  }
}
