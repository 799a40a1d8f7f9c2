package com.torronix.develocity.agent.sbt.internal

import java.util.function.Supplier

import com.torronix.develocity.agent.sbt.DevelocityPlugin.autoImport._

private object PublishFailureMessage {
  // a supplier that provides a message to be displayed when publishing fails
  val retryMessage: Supplier[String] = () => s"Publishing failed. Please consult the task output. You can retry by running '${develocityBuildScanPublishPrevious.key.label}' again."
}
