/*
 * Reports daily users without blocking the caller. sendDailyUsers hands a job to
 * BackgroundExecutor together with onError as the failure consumer, then returns.
 */
package com.torronix.develocity.agent.sbt.internal.usage

import java.nio.file.Path
import java.util.function.Consumer

import com.torronix.develocity.agent.sbt.internal.PluginContext
import com.torronix.develocity.agent.sbt.internal.pkge.BackgroundExecutor
import com.torronix.develocity.agent.sbt.internal.settings.{ConnectionSettingsFactory, SystemProperties}
import com.torronix.enterprise.pkga.pkgh.b
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion
import com.torronix.scan.plugin.internal.pkgg.d
import com.torronix.scan.plugin.internal.pkgk.pkgc.b.a.USER_COUNT
import com.torronix.scan.plugin.internal.pkgl.{h, i}

object DailyUsersReporter {

  /**
   * Computed once at object initialisation and carries only the major and minor agent version.
   */
  private val userAgent = s"Develocity sbt Plugin/${CurrentBuildAgentVersion.get().majorAndMinor()}"

  def sendDailyUsers(ctx: PluginContext, logger: d, baseDir: Path): Unit = {
    BackgroundExecutor.submit(() => {
      // Connection settings are passed as a lambda, so they are resolved only when h calls it
      // inside the background job.
      val h = new h(
        () => ConnectionSettingsFactory.connectionSettings(ctx.getConfiguration, Some(ctx.getPluginVersion)).a(USER_COUNT),
        userAgent,
        () => ctx.getAgentKind,
        logger
      )

      // An absent days-to-capture property becomes null. A non-numeric value makes Integer.valueOf
      // throw inside the job.
      new i(h, SystemProperties.daysToCapture.read(sys.props).map(x => Integer.valueOf(x)).orNull, b.c(), logger).a(baseDir)
    }, onError(logger))
  }

  private def onError(logger: d): Consumer[Throwable] = t => logger.b("Unexpected failure sending daily users", t)

}
