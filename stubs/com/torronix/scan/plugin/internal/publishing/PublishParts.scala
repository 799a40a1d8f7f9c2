// Stand-in for the outside publish parts that the plugin builds itself: the resolved settings, the
// upload request and connection factories, and the publish control of one build.
package com.torronix.scan.plugin.internal.publishing

import java.io.IOException
import java.net.{URI, URL}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.cert.X509Certificate
import java.util
import javax.net.ssl.{SSLContext, TrustManager, X509TrustManager}

import com.torronix.enterprise.agent.kind.AgentKind
import com.torronix.enterprise.version.buildagent.BuildAgentToolType
import com.torronix.scan.plugin.internal.agent.tool.{AgentToolDefaults, AgentToolInfo}
import com.torronix.scan.plugin.internal.events.listeners.BuildResult
import com.torronix.scan.plugin.internal.results.BuildResultFactory
import com.torronix.scan.plugin.internal.{meta, pkge, pkgk}

/** Resolved publish settings; serverUrl carries no user info, None is the public server. */
final case class PublishRequestSettings(serverUrl: Option[URL], accessKey: Option[String], allowUntrusted: Boolean, pluginVersion: Option[String])

/** Builds the upload request of a scan: POST <server>scans with the scan text. */
final class PublishRequestFactory(serverUrl: Option[URL], agentKind: AgentKind, info: AgentToolInfo) {
  def this(serverUrl: Option[URL], agentKind: AgentKind) = this(serverUrl, agentKind, AgentToolInfo.of(BuildAgentToolType.SBT))

  def target(environment: pkge.a): URI = {
    val base = serverUrl.getOrElse(meta.b.publicServer).toString
    URI.create(if (base.endsWith("/")) base else base + "/").resolve(environment.path)
  }

  def request(scanText: String, settings: PublishRequestSettings, environment: pkge.a, defaults: AgentToolDefaults): HttpRequest = {
    val uri = target(environment)
    val builder = HttpRequest.newBuilder(uri)
      .timeout(defaults.requestTimeout)
      .header("Content-Type", environment.contentType)
      .header("User-Agent", info.userAgent(settings.pluginVersion))
      .POST(HttpRequest.BodyPublishers.ofString(scanText, UTF_8))
    val key = agentKind.resolveAccessKey(uri.getHost, settings.accessKey.orNull)
    if (key.isPresent) builder.header("Authorization", "Bearer " + key.get)
    builder.build()
  }
}

/** Opens connections and sends upload requests; a 201 answer's body is the scan's link. */
final class PublishConnectionFactory {
  def client(settings: PublishRequestSettings, defaults: AgentToolDefaults): HttpClient = {
    val builder = HttpClient.newBuilder().connectTimeout(defaults.connectTimeout)
    if (settings.allowUntrusted) builder.sslContext(PublishConnectionFactory.trustAll)
    builder.build()
  }

  def post(request: HttpRequest, settings: PublishRequestSettings, defaults: AgentToolDefaults): String = {
    val response = client(settings, defaults).send(request, HttpResponse.BodyHandlers.ofString(UTF_8))
    if (response.statusCode != 201) throw new IOException(s"The server at ${request.uri} answered ${response.statusCode}: ${response.body.trim}")
    response.body.trim
  }
}

object PublishConnectionFactory {
  private def trustAll: SSLContext = {
    val trustEverything = new X509TrustManager {
      override def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
      override def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
      override def getAcceptedIssuers: Array[X509Certificate] = Array.empty
    }
    val context = SSLContext.getInstance("TLS")
    context.init(null, Array[TrustManager](trustEverything), null)
    context
  }
}

/** Whether this build's publishing is suppressed, and the user's answer. */
final class PublishControl {
  @volatile private var suppressed = false
  @volatile private var recorded: pkgk.pkgb.d.a = pkgk.pkgb.d.a.UNSPECIFIED

  def c(): Unit = suppressed = true

  def d(): Boolean = suppressed

  def a(failures: util.List[Throwable], publishSettings: PublishRequestSettings): BuildResult = BuildResultFactory.INSTANCE.create(failures)

  def a(answer: pkgk.pkgb.d.a): Unit = recorded = answer

  def answer: pkgk.pkgb.d.a = recorded
}
