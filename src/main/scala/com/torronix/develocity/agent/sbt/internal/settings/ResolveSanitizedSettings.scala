package com.torronix.develocity.agent.sbt.internal.settings

import java.net.{URI, URL}

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.scan.plugin.internal.publishing.PublishRequestSettings

/** The settings a build scan is published with: the server URL without user info, its access key and trust. */
object ResolveSanitizedSettings {
  def resolve(config: DevelocityConfiguration, pluginVersion: Option[String]): PublishRequestSettings = {
    val server = config.server
    PublishRequestSettings(server.url.map(withoutUserInfo), server.accessKey, server.allowUntrusted, pluginVersion)
  }

  private def withoutUserInfo(url: URL): URL = {
    val uri = url.toURI
    new URI(uri.getScheme, null, uri.getHost, uri.getPort, uri.getPath, uri.getQuery, uri.getFragment).toURL
  }
}
