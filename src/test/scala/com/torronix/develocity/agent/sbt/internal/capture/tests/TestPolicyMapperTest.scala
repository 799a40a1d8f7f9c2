// A framework under MUnit's class name, recognised by its fingerprint.
package munit {
  /**
   * Placed in package munit so its implementation class is munit.Framework, which the resolver
   * maps to MUnit.
   */
  class Framework extends sbt.testing.Framework {
    def name: String = "munit"
    def fingerprints: Array[sbt.testing.Fingerprint] = Array(com.torronix.develocity.agent.sbt.internal.capture.tests.Fixtures.fingerprint)
    /**
     * Mapping only reads name and fingerprints, so no runner is ever needed here.
     */
    def runner(args: Array[String], remoteArgs: Array[String], loader: ClassLoader): sbt.testing.Runner = throw new UnsupportedOperationException
  }
}

package com.torronix.develocity.agent.sbt.internal.capture.tests {

import com.torronix.develocity.agent.sbt.internal.capture.tests.Fixtures._
import com.torronix.develocity.agent.sbt.internal.pkge.pkge.IncrementalTestOutput.DevelocityAnnotatedFingerprint
import com.torronix.develocity.agent.sbt.internal.service.FileRefMapping
import org.junit.Assert._
import org.junit.Test
import sbt.testing.Fingerprint
import sbt.{ForkOptions, TestDefinition, Tests}

class TestPolicyMapperTest {

  /**
   * A test definition with the given fingerprint, explicitlySpecified false and no selectors.
   */
  private def test(name: String, print: Fingerprint) = new TestDefinition(name, print, false, Array())

  @Test def mapsEachTestToItsGroupsRunPolicyAndTheFrameworkWhoseFingerprintMatches(): Unit = {
    val annotated = DevelocityAnnotatedFingerprint(isModule = false, "org.junit.Test")
    val groups = List(
      Tests.Group("local", Seq(test("a.Local", fingerprint), test("a.Other", annotated)), Tests.InProcess),
      Tests.Group("forked", Seq(test("a.Forked", fingerprint)), Tests.SubProcess(ForkOptions())),
      // a test in two groups takes the later group's policy
      Tests.Group("again", Seq(test("a.Local", fingerprint)), Tests.SubProcess(ForkOptions())))
    // The framework list has only the munit stub, so only tests carrying Fixtures.fingerprint can
    // match a framework.
    val registry = TestPolicyMapper.buildMapping(groups, List(new munit.Framework))
    val fileRefs = new FileRefMapping(Map.empty)
    assertFalse(registry.shouldFork("a.Other"))
    // An in-process test gets no fork options, while a forked one does.
    assertEquals(None, registry.forkOptionsFor("a.Other", fileRefs))
    assertTrue(registry.shouldFork("a.Forked"))
    assertTrue(registry.forkOptionsFor("a.Forked", fileRefs).isDefined)
    // a.Local is InProcess in "local" but SubProcess in "again", and the later group decides, so
    // it forks.
    assertTrue(registry.shouldFork("a.Local"))
    // a.Forked carries the munit stub's fingerprint; a.Other's annotated fingerprint matches no
    // framework in the list.
    assertEquals(TestFrameworkKind.MUnit, registry.getFramework("a.Forked"))
    // no framework with a matching fingerprint, or an unknown test: Other
    assertEquals(TestFrameworkKind.Other, registry.getFramework("a.Other"))
    assertEquals(TestFrameworkKind.Other, registry.getFramework("a.Unknown"))
    // tests that no group names count as forked, and without any mapping every test does
    assertTrue(registry.shouldFork("a.Unknown"))
    // getRoutes is asked without any mapping having been built from it, and treats every test as
    // forked.
    assertTrue(TestPolicyMapper.getRoutes.shouldFork("a.Local"))
  }

  /**
   * Resolution goes by the framework's class name; the ScalaTest class is not among the recognised
   * ones and falls back to Other.
   */
  @Test def resolvesFrameworksByTheirImplementationClass(): Unit = {
    assertEquals(
      List(TestFrameworkKind.JUnit4, TestFrameworkKind.MUnit, TestFrameworkKind.ScalaCheck, TestFrameworkKind.UTest, TestFrameworkKind.Other),
      List("com.novocode.junit.JUnitFramework", "munit.Framework", "org.scalacheck.ScalaCheckFramework", "utest.runner.Framework",
        "org.scalatest.tools.Framework").map(TestFrameworkResolver.frameworkFor))
  }
}
}
