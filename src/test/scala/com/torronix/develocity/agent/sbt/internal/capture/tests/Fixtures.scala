/*
 * Shared builders for the test-capture cases: test events with a fixed subclass fingerprint,
 * worker timestamps, class registries that mark each suite as forked or in-process with its
 * framework kind, and a plugin context reduced to a configuration with a given test retry.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import java.lang.reflect.{InvocationHandler, Method, Proxy}

import com.torronix.develocity.agent.sbt.api.configuration.{DevelocityConfiguration, TestRetry}
import com.torronix.develocity.agent.sbt.internal.{ContextAccess, PluginContext}
import com.torronix.develocity.agent.sbt.internal.capture.tests.TestClassRegistry.TestClassInfo
import com.torronix.develocity.agent.sbt.internal.listeners.WorkerActor
import com.torronix.develocity.agent.sbt.internal.pkge.pkge.IncrementalTestOutput.{DevelocitySubclassFingerprint, TestEvent}
import com.torronix.scan.plugin.internal.events.time.Timestamp
import sbt.testing.{OptionalThrowable, Status, TestSelector}
import sbt.{ForkOptions, Tests}

/** Events, registries and contexts for the test-capture tests. */
object Fixtures {
  /**
   * This fingerprint is the one the munit.Framework stub lists, so a test defined with it resolves
   * to MUnit in TestPolicyMapperTest.
   */
  val fingerprint = DevelocitySubclassFingerprint(isModule = false, "Suite", requireNoArgConstructor = true)

  /** A case event whose test name is `<suite>.<test>`, as JUnit reports it; failures carry an exception. */
  def event(suite: String, test: String, status: Status = Status.Success, duration: Long = 0): TestEvent =
    // Only Failure gets an exception; Error and every other status carry an empty
    // OptionalThrowable.
    TestEvent(suite, fingerprint, new TestSelector(s"$suite.$test"), status,
      if (status == Status.Failure) new OptionalThrowable(new AssertionError(test)) else new OptionalThrowable(), duration)

  /**
   * The timestamp is taken as given and the thread is the caller's, marked as not the main thread.
   */
  def at(millis: Long): WorkerActor.Info = WorkerActor.Info(new Timestamp(millis), Thread.currentThread, isMainThread = false)

  /**
   * A forked suite runs as a SubProcess with default ForkOptions, any other as InProcess; a
   * repeated name keeps the last entry, since the pairs go into a Map.
   */
  def registry(suites: (String, (TestFrameworkKind, Boolean))*): TestClassRegistry =
    new TestClassRegistry(suites.map { case (name, (kind, forked)) =>
      name -> TestClassInfo(if (forked) Tests.SubProcess(ForkOptions()) else Tests.InProcess, kind)
    }.toMap)

  /** A context whose configuration has the given test retry; it supports nothing else. */
  def contextWith(retry: TestRetry): ContextAccess = {
    val config = DevelocityConfiguration(testRetry = retry)
    // Every method returning DevelocityConfiguration answers with the same config; any other
    // method throws UnsupportedOperationException carrying the method's name, so an unexpected use
    // surfaces at once.
    val context = Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](classOf[PluginContext]), new InvocationHandler {
      def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef =
        if (method.getReturnType == classOf[DevelocityConfiguration]) config else throw new UnsupportedOperationException(method.getName)
    }).asInstanceOf[PluginContext]
    () => context
  }
}
