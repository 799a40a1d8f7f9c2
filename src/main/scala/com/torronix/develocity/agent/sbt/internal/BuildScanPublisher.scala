/*
 * Builds one build scan publishing run from the current plugin context and runs it at once.
 * Settings, file logger, event listener, publisher and terms-of-use prompt are all created from
 * that one context and share one logger adapter.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.logging.SbtUtilLoggerAdapter
import com.torronix.develocity.agent.sbt.internal.pkge.TermsOfUsePromptFactory
import com.torronix.develocity.agent.sbt.internal.service.ServiceFactory
import com.torronix.develocity.agent.sbt.internal.settings.{ResolveSanitizedSettings, SystemProperties}
import com.torronix.scan.plugin.internal.BuildScanPublishing
import com.torronix.scan.plugin.internal.results.BuildResultFactory
import com.torronix.scan.plugin.internal.publishing.PublishingDefaults
import sbt.internal.util.i

class BuildScanPublisher(contextAccess: ContextAccess) {

  def publish(): Unit = {
    // The context is fetched once per publish call, so every service below is built from the same
    // context object.
    val ctx: PluginContext = contextAccess.context
    // This single adapter wraps the sbt logger and is passed to every service, so all their output
    // goes through one logger.
    val logger: SbtUtilLoggerAdapter = new SbtUtilLoggerAdapter(ctx.logger)
    BuildScanPublishing.create(
      logger,
      ResolveSanitizedSettings.resolve(ctx.configuration, Some(ctx.getPluginVersion)),
      ServiceFactory.createFileLogger(logger, ctx),
      ServiceFactory.createEventListener(ctx.buildRoot, logger, ctx),
      ServiceFactory.createPublisher(logger, BuildResultFactory.INSTANCE, PublishingDefaults.INSTANCE, ctx),
      TermsOfUsePromptFactory.create(ctx.configuration, logger, i),
      PublishFailureMessage.retryMessage,
      ctx.settingsSnapshot.entries,
      SystemProperties.current
    ).publish()
  }
}
