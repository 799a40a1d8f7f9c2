/*
 * Creates the build scan publisher, event listener, publisher and file logger from a
 * PluginContext. All of these except the build scan publisher depend on the context's directories
 * being SbtDirectories. Without them the event listener falls back to a NoOpListener, while the
 * publisher and the file logger throw DevelocityException.
 */
package com.torronix.develocity.agent.sbt.internal.service

import java.util.function.Supplier

import com.torronix.develocity.DevelocityException
import com.torronix.develocity.agent.sbt.internal.{PluginContext, SbtDirectories}
import com.torronix.enterprise.version.buildagent.BuildAgent
import com.torronix.scan.plugin.internal.events.listeners.{BuildEventListener, DataFileEventListener}
import com.torronix.scan.plugin.internal.filelogging.{FileLogger, FileLoggerImpl}
import com.torronix.scan.plugin.internal.logging.LoggingController
import com.torronix.scan.plugin.internal.publishing.{PublishFailureReporter, PublishOutcome, Publisher, PublisherFactory}
import com.torronix.scan.plugin.internal.stacktrace.StacktraceSanitizer
import com.torronix.scan.plugin.internal.buildscan.upload.{BuildScanPublisher, DefaultBuildScanPublisher}

object ServiceFactory {

  def createBuildScanPublisher(loggingController: LoggingController, ctx: PluginContext): BuildScanPublisher = {
    val publisher = new DefaultBuildScanPublisher(ctx.getAgentKind, loggingController, BuildAgent.SBT)
    // Upload is enabled only when the settings snapshot allows publishing. Otherwise the publisher
    // is returned without enableUpload being called.
    if (ctx.getSettingsSnapshot.isPublishEnabled) {
      publisher.enableUpload()
    }
    publisher
  }

  def createEventListener(buildInvocationId: String, loggingController: LoggingController, ctx: PluginContext): BuildEventListener = ctx.getDirectories match {
    case sbtDirs: SbtDirectories =>
      val dataDirectory = sbtDirs.data
      // The data directory is passed as a function, so versionedDataDir is read each time the
      // listener asks for it rather than once here.
      new DataFileEventListener(() => dataDirectory.versionedDataDir, ctx.getToolVersion.toolType, ctx.getToolVersion.toolVersion, buildInvocationId, loggingController)
    case _ => new NoOpListener
  }

  def createPublisher(loggingController: LoggingController, stacktraceSanitizer: StacktraceSanitizer, publishFailureReporter: PublishFailureReporter, ctx: PluginContext): Publisher =
    ctx.getDirectories match {
      case sbtDirs: SbtDirectories =>
        val dataDirectory = sbtDirs.data
        // Background upload is read from the configuration through a supplier on each call, so the
        // publisher sees the value current at that time.
        PublisherFactory.create(
          dataDirectory.versionedDataDir,
          dataDirectory.globalUploadFailureLog,
          ctx.getAgentKind,
          loggingController,
          ctx.getToolVersion,
          stacktraceSanitizer,
          (() => ctx.getConfiguration.buildScan.backgroundUpload): Supplier[java.lang.Boolean],
          publishFailureReporter,
          (publishOutcome: PublishOutcome) => ()) // the publish outcome is ignored
      case _ => throw new DevelocityException("The Develocity plugin not is fully initialized.")
    }

  def createFileLogger(loggingController: LoggingController, ctx: PluginContext): FileLogger = {
    ctx.getDirectories match {
      // File logging is rooted at the sbt home directory, converted to a File.
      case sbtDirs: SbtDirectories => new FileLoggerImpl(sbtDirs.sbtHome.toFile, loggingController, ctx.getToolVersion)
      case _ => throw new DevelocityException("The Develocity plugin not is fully initialized.")
    }
  }

}
