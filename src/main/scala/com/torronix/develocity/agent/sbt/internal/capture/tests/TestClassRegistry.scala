/*
 * Answers per-class test questions from a map of class name to run policy and framework: which
 * framework kind, whether to fork, and which fork directories to use.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.internal.service.FileRefMapping
import com.torronix.develocity.agent.sbt.internal.capture.tests.TestClassRegistry.TestClassInfo
import com.torronix.develocity.agent.sbt.internal.scan.tasks.{ForkDirsFactory, ForkOptions => ForkDirs}
import sbt.Tests
import sbt.Tests.TestRunPolicy

object TestClassRegistry {
  case class TestClassInfo(runPolicy: TestRunPolicy, framework: TestFrameworkKind)
}

class TestClassRegistry(infos: Map[String, TestClassInfo]) {

  def getFramework(className: String): TestFrameworkKind = infos.get(className).map(_.framework).getOrElse(TestFrameworkKind.Other)

  def shouldFork(className: String): Boolean =
    // An unknown class gives true, since forall holds on None; only an InProcess policy disables
    // forking.
    infos.get(className).forall(_.runPolicy != Tests.InProcess)

  def forkOptionsFor(className: String, fileRefFactory: FileRefMapping): Option[ForkDirs] =
    infos.get(className).collectFirst {
      case TestClassInfo(Tests.SubProcess(options), _) => ForkDirsFactory.createForkDirs(options, fileRefFactory)
    }

}
