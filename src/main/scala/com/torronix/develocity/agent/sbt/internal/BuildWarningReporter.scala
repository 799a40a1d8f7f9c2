/*
 * Logs user-facing warnings through the context logger for three cases: deprecated system
 * properties, resource usage capture switched on, and develocityConfiguration set outside an
 * accepted scope. Each check logs heading lines followed by indented detail lines, and a check
 * that finds nothing logs nothing. reportWarnings runs the three checks in a fixed order.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.settings.SystemProperties
import sbt.Def.Setting
import sbt._
import com.torronix.develocity.agent.sbt.DevelocityPlugin.autoImport.develocityConfiguration

/**
  * Reports build warnings to the user
  */
private[sbt] object BuildWarningReporter {

  // Report all build warnings
  def reportWarnings(ctx: PluginContext, state: State): Unit = {
    warnDeprecatedProperties(ctx)
    warnResourceUsage(ctx)
    warnMisplacedSettings(ctx, state)
  }

  // Report any deprecated system properties defined for this Develocity plugin
  private def warnDeprecatedProperties(ctx: PluginContext): Unit = {
    // Yields key/value pairs that are sorted by key and printed one per line below. When it is
    // empty, no heading is logged.
    val deprecatedPropertyValues = SystemProperties.missingTagsIn(sys.props)

    if (deprecatedPropertyValues.nonEmpty) {
      ctx.logger.warn(
        "The build is using deprecated configuration properties. Please update your build to use the new properties."
      )

      // Sort in order to ensure a stable ordering
      deprecatedPropertyValues.sortBy(_._1).foreach(warnDeprecatedProperty(ctx, _))
    }
  }

  // Report if the user has configured resource usage capture on an unsupported sbt-version
  private def warnResourceUsage(ctx: PluginContext): Unit = {
    // isInitialized is tested first, so the configuration is read only from an initialized
    // context.
    if (ctx.isInitialized && ctx.configuration.buildScan.capture.resourceUsage) {
      ctx.logger.warn("Resource usage capturing is automatically disabled because sbt is below version " + SbtVersionSupport.minimumVersion + ".")
      ctx.logger.warn("Please upgrade to sbt " + SbtVersionSupport.minimumVersion + " or later to enable resource usage capturing.")
    }
  }

  // Warn if a develocityConfiguration has been defined in an unsupported scope
  private def warnMisplacedSettings(ctx: PluginContext, state: State): Unit = {
    // Keeps develocityConfiguration settings whose scope is neither exactly Global nor selects a
    // BuildRef on the project axis. For example, a scope selecting a ProjectRef is reported. A
    // scope is listed once per matching setting, so repeats are possible.
    val misplacedScopes = Project.extract(state).session.mergeSettings
      .filter(isDevelocitySetting)
      .filterNot(isMisplacedSetting)
      .map(_.key.scope)

    if (misplacedScopes.nonEmpty) {
      ctx.logger.warn("The 'develocityConfiguration' setting must be defined in the 'Global' or 'ThisBuild' scope.")
      ctx.logger.warn("Configuration changes done in the following scopes are ignored:")
      misplacedScopes.foreach(warnScope(ctx, _))
    }
  }

  private def warnDeprecatedProperty(ctx: PluginContext, entry: (String, String)): Unit = {
    val (key, value) = entry
    ctx.logger.warn(s"  '$key' => '$value'")
  }

  private def warnScope(ctx: PluginContext, scope: Scope): Unit = {
    ctx.logger.warn(s"  ${TaskScopeNames.scopeDisplayName(scope)}")
  }

  /**
   * Only the exact Global scope passes; a scope that narrows any axis fails this test.
   */
  private def isGlobalScope(scopedKey: Def.ScopedKey[_]) =
    scopedKey.scope == Global

  /**
   * True whenever the project axis selects a BuildRef, regardless of the config and task axes.
   */
  private def isBuildScoped(scopedKey: Def.ScopedKey[_]) = scopedKey.scope.project match {
    case Select(_: BuildRef) => true
    case _                   => false
  }

  /**
   * Compares only the attribute key, so this matches develocityConfiguration in any scope.
   */
  private def isDevelocitySetting(setting: Setting[_]) =
    setting.key.key == develocityConfiguration.key

  /**
   * True for the accepted placements, so the filterNot above keeps everything else.
   */
  private def isMisplacedSetting(setting: Setting[_]) =
    isGlobalScope(setting.key) || isBuildScoped(setting.key)
}
