/*
 * Creates StackTraceFactory instances. createFromContext derives the file mapping from the
 * context's directories through FileRefRootMapper.rootsFor, and create wraps any mapping it is
 * given.
 */
package com.torronix.develocity.agent.sbt.internal.scan.exception

import com.torronix.develocity.agent.sbt.internal.PluginContext
import com.torronix.develocity.agent.sbt.internal.service.FileRefMapping
import com.torronix.develocity.agent.sbt.internal.pkge.FileRefRootMapper

object StackTraceFactoryProvider {
  def createFromContext(ctx: PluginContext): StackTraceFactory = {
    create(FileRefRootMapper.rootsFor(ctx.getDirectories))
  }

  def create(fileRefFactory: FileRefMapping): StackTraceFactory = {
    new StackTraceFactory(fileRefFactory)
  }
}
