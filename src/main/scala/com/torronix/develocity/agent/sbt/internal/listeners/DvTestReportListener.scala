package com.torronix.develocity.agent.sbt.internal.listeners

import java.util.concurrent.ConcurrentHashMap

import com.torronix.develocity.agent.sbt.internal.ContextAccess
import com.torronix.develocity.agent.sbt.internal.capture.tests.{RetryTracker, TestClassRegistry}
import sbt.protocol.testing.TestResult
import sbt.{Scope, TestEvent, TestReportListener}

/**
 * Publishes the test suites and cases of one project configuration on the message bus, and records
 * each case in the retry tracker under its top-level suite. sbt reports a suite's start, cases and
 * end on one thread, and runs the nested tasks of a suite (such as ScalaCheck's properties) as
 * groups named `<suite>-<n>`: their cases and results belong to the suite.
 */
class DvTestReportListener(contextAccess: ContextAccess, frameworks: TestClassRegistry, retry: RetryTracker, scope: Scope)
  extends TestReportListener {

  private val Nested = "(.+)-\\d+".r
  private val currentSuite = new ThreadLocal[String]
  // the worst result of each suite's groups so far, from the suite's latest start
  private val results = new ConcurrentHashMap[String, Either[Throwable, TestResult]]

  publish(TestReportListenerInstalled(scope, frameworks))

  override def startGroup(name: String): Unit = {
    val suite = topLevel(name)
    currentSuite.set(suite)
    if (suite == name) {
      results.put(name, Right(TestResult.Passed))
      publish(TestSuiteStarted(scope, name))
    }
  }

  override def testEvent(event: TestEvent): Unit = {
    val bySuite = event.detail.groupBy(e => Option(currentSuite.get).getOrElse(e.fullyQualifiedName))
    // suites run in parallel report from several threads
    retry.synchronized {
      for ((suite, events) <- bySuite; e <- events) retry.recordEvent(e, suite)
    }
    if (bySuite.nonEmpty) publish(TestCaseFinished(scope, bySuite))
  }

  override def endGroup(name: String, t: Throwable): Unit = finish(name, Left(t))

  override def endGroup(name: String, result: TestResult): Unit = finish(name, Right(result))

  private def finish(name: String, result: Either[Throwable, TestResult]): Unit = {
    currentSuite.remove()
    val suite = topLevel(name)
    publish(TestSuiteFinished(scope, suite, results.merge(suite, result, (a, b) => if (severity(b) > severity(a)) b else a)))
  }

  private def topLevel(name: String): String = name match {
    case Nested(parent) if !results.containsKey(name) =>
      val suite = topLevel(parent)
      if (results.containsKey(suite)) suite else name
    case _ => name
  }

  private def severity(result: Either[Throwable, TestResult]): Int = result match {
    case Left(_) | Right(TestResult.Error) => 2
    case Right(TestResult.Failed) => 1
    case Right(_) => 0
  }

  private def publish(message: SbtMessage): Unit = contextAccess.context.getMessageBus.publish(message)
}
