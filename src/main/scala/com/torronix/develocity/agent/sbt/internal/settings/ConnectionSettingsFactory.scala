/*
 * Builds the connection settings for a Develocity server from the plugin's configuration. A single
 * builder gets the user agent, then the server address, system properties, the untrusted-server
 * flag, the project name and the access key, and that same builder is returned. The server URL and
 * access key are set only when present, and system properties only when the collector returns at
 * least one.
 */
package com.torronix.develocity.agent.sbt.internal.settings

import com.torronix.develocity.agent.sbt.api.configuration.{DevelocityConfiguration, ProjectId}
import com.torronix.scan.agent.common.connection._
import com.torronix.scan.plugin.internal.network.settings._

object ConnectionSettingsFactory {

  /**
   * The values returned by the with-calls are not used; the caller gets back the builder created
   * first.
   */
  def connectionSettings(develocityConfiguration: DevelocityConfiguration, userAgent: Option[String] = None): ConnectionSettingsBuilder = {
    // a user agent given by the JVM's "http.agent" property wins over the passed one
    val connectionSettings = ConnectionSettingsBuilder.create(userAgent
      .filterNot(_ => scala.sys.props.contains(SystemProperties.userAgentKey))
      .map(ua => UserAgent.of(HttpHeader.of("User-Agent", ua)))
      .getOrElse(UserAgent.default))

    val server = develocityConfiguration.server
    server.url.foreach(address => connectionSettings.withServerAddress(ServerAddress.of(address.toURI).value))

    import com.torronix.develocity.agent.sbt.internal.settings.SystemPropertyCollector._
    val list = systemProperties(defaultFilter)
    // An empty list leaves the builder's system properties untouched.
    if (list.size() > 0) connectionSettings.withSystemProperties(list)
    connectionSettings.withAllowUntrusted(server.allowUntrusted)

    connectionSettings.withProjectName(projectName(develocityConfiguration.projectId))

    server.accessKey.foreach(accessKey => connectionSettings.withAccessKey(accessKey))

    connectionSettings
  }

  /**
   * For example, NamedProject("abc") gives ProjectName.of("abc"), and Anonymous gives the
   * anonymous project name.
   */
  private def projectName(projectId: ProjectId): ProjectName = projectId match {
    case ProjectId.Anonymous => ProjectName.anonymous
    case ProjectId.NamedProject(identifier) => ProjectName.of(identifier)
  }

}
