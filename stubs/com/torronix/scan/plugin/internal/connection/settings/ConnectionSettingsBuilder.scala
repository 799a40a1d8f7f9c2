// Stand-in for the outside connection settings: a builder collecting the server, key, agent and
// proxy/trust properties, and the built settings that make the HTTP calls to the server.
package com.torronix.scan.plugin.internal.connection.settings

import java.io.IOException
import java.net.{ProxySelector, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.{Collections, List => JList}
import javax.net.ssl.{SSLContext, TrustManager, X509TrustManager}

import com.torronix.scan.agent.common.connection.{ProjectName, UserAgent}
import com.torronix.scan.agent.common.connection.sysprops.SystemProperty
import com.torronix.scan.agent.common.server.DevelocityAddress

import scala.collection.JavaConverters._

/** Each with* sets a value on this builder and returns it. */
final class ConnectionSettingsBuilder private (userAgent: UserAgent) {
  private var server: Option[URI] = None
  private var accessKey: Option[String] = None
  private var allowUntrusted = false
  private var projectName = ProjectName.anonymous
  private var systemProperties: JList[SystemProperty] = Collections.emptyList()

  def withServerAddress(address: URI): ConnectionSettingsBuilder = { server = Some(address); this }
  def withAccessKey(key: String): ConnectionSettingsBuilder = { accessKey = Option(key); this }
  def withAllowUntrusted(allow: Boolean): ConnectionSettingsBuilder = { allowUntrusted = allow; this }
  def withProjectName(name: ProjectName): ConnectionSettingsBuilder = { projectName = name; this }
  def withSystemProperties(properties: JList[SystemProperty]): ConnectionSettingsBuilder = { systemProperties = properties; this }

  def build(purpose: ConnectionSettingsBuilder.Purpose): ConnectionSettings = new ConnectionSettings(purpose,
    DevelocityAddress.parse(server.map(_.toString).orNull), accessKey, userAgent, allowUntrusted, projectName, systemProperties)

  def a(purpose: ConnectionSettingsBuilder.Purpose): ConnectionSettings = build(purpose)
}

object ConnectionSettingsBuilder {
  def create(userAgent: UserAgent): ConnectionSettingsBuilder = new ConnectionSettingsBuilder(userAgent)

  final class Purpose private (name: String) {
    override def toString: String = name
  }

  object Purpose {
    val BUILD_CACHE = new Purpose("BUILD_CACHE")
    val USER_COUNT = new Purpose("USER_COUNT")
  }

  val a: Purpose.type = Purpose
}

/** `accessKey` is the configured one (a key or "host=key" entries); clients resolve it for the host. */
final class ConnectionSettings(val purpose: ConnectionSettingsBuilder.Purpose, val develocityAddress: DevelocityAddress,
    val accessKey: Option[String], val userAgent: UserAgent, val allowUntrusted: Boolean, val projectName: ProjectName,
    val systemProperties: JList[SystemProperty]) {

  /** Goes through the JVM's proxies when a proxy host is set; trusts any certificate when allowUntrusted. */
  def httpClient(): HttpClient = {
    val builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
    if (systemProperties.asScala.exists(p => p.name.endsWith(".proxyHost") && p.isAvailable())) builder.proxy(ProxySelector.getDefault)
    if (allowUntrusted) {
      val trustAll = new X509TrustManager {
        def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
        def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
        def getAcceptedIssuers: Array[X509Certificate] = Array.empty
      }
      val ssl = SSLContext.getInstance("TLS")
      ssl.init(null, Array[TrustManager](trustAll), null)
      builder.sslContext(ssl)
    }
    builder.build()
  }

  /** POSTs `body` to `path` on the server and gives the answer's body; a non-2xx answer is an IOException. */
  def post(path: String, body: String, key: Option[String], agent: String): String = {
    val uri = develocityAddress.resolve(path).uri
    val request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).header("User-Agent", agent)
      .POST(HttpRequest.BodyPublishers.ofString(body))
    key.foreach(k => request.header("Authorization", "Bearer " + k))
    val response = httpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
    if (response.statusCode / 100 != 2) throw new IOException(s"POST $uri answered HTTP ${response.statusCode}: ${response.body.trim}")
    response.body
  }
}
