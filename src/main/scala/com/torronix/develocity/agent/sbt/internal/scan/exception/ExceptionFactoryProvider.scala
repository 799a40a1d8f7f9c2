/*
 * Wires up an ExceptionFactory. createFromContext first builds a StackTraceFactory from the plugin
 * context, and createWithStore pairs any given StackTraceFactory with the store returned by
 * g.a(ExceptionHasher).
 */
package com.torronix.develocity.agent.sbt.internal.scan.exception

import com.torronix.develocity.agent.sbt.internal.PluginContext
import com.torronix.develocity.agent.sbt.internal.scan.exception.ExceptionFactory.ExceptionHasher
import com.torronix.scan.plugin.internal.pkgf._

object ExceptionFactoryProvider {
  def createFromContext(ctx: PluginContext): ExceptionFactory = {
    createWithStore(StackTraceFactoryProvider.createFromContext(ctx))
  }

  def createWithStore(traceStore: StackTraceFactory): ExceptionFactory = {
    new ExceptionFactory(g.a(ExceptionHasher), traceStore)
  }

}
