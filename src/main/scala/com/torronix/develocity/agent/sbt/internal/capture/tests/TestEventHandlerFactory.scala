/*
 * Builds the test event handler by wrapping a TestRunTracker, which receives the sinks, resolvers
 * and stores passed in, inside a TestSuiteEventRouter that is returned as the TestEventHandler.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.internal.model.ScopedKeyResolver
import com.torronix.develocity.agent.sbt.internal.service.FileRefMapping
import com.torronix.develocity.agent.sbt.internal.scan.exception.ExceptionFactory
import com.torronix.develocity.agent.sbt.internal.scan.tasks.{ForkOptions => ForkDirs}
import com.torronix.scan.plugin.internal.pkgf.i

private[internal] object TestEventHandlerFactory {

  def createHandler(
                     eventSink: com.torronix.scan.plugin.internal.pkgd.b,
                     exceptionDataStore: ExceptionFactory,
                     uniqueProjectRefs: ScopedKeyResolver,
                     fileRefFactory: FileRefMapping,
                     forkOptionsStore: i[ForkDirs]): TestEventHandler = {
    // A new tracker is created on each call, so every handler gets its own tracker rather than
    // sharing one.
    val tracker = new TestRunTracker(eventSink, exceptionDataStore, uniqueProjectRefs, fileRefFactory, forkOptionsStore)
    new TestSuiteEventRouter(tracker)
  }

}
