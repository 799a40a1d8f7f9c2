// Stand-in for the outside remote build-cache client: GET and PUT of entries at <baseUri><key hex>
// over HTTP, with Basic or Bearer credentials.
package org.gradle.caching.internal.controller

import java.io.{IOException, UncheckedIOException}
import java.net.{Socket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.{SSLContext, SSLEngine, X509ExtendedTrustManager}

private[controller] final class HttpBuildCacheClient(remote: DefaultBuildCacheController.RemoteCache) {

  private val client = {
    // No redirect policy is set, so the JDK client keeps its default of following no redirects: a
    // 3xx answer reaches checked and throws, whereas Gradle's HTTP build cache follows 3xx
    // answers.
    val builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
    if (remote.allowUntrusted) builder.sslContext(HttpBuildCacheClient.trustingAll)
    builder.build()
  }

  // Username and password win over an access key.
  private val authorization: Option[String] = remote.usernamePassword
    .map { case (user, password) => "Basic " + Base64.getEncoder.encodeToString(s"$user:$password".getBytes(UTF_8)) }
    .orElse(remote.accessKey.map("Bearer " + _))

  /** The entry's bytes on a 2xx answer, None on 404; any other status throws. */
  def get(keyHex: String): Option[Array[Byte]] = {
    val response = send(request(keyHex).GET())
    if (response.statusCode == 404) None else Some(checked(response))
  }

  /** Throws unless the server answers 2xx. */
  def put(keyHex: String, archive: Array[Byte]): Unit = {
    val builder = request(keyHex).PUT(HttpRequest.BodyPublishers.ofByteArray(archive))
    if (remote.useExpectContinue) builder.expectContinue(true)
    checked(send(builder))
  }

  private def request(keyHex: String): HttpRequest.Builder = {
    val builder = HttpRequest.newBuilder(URI.create(remote.baseUri.toString + keyHex))
    authorization.foreach(builder.header("Authorization", _))
    builder
  }

  private def send(builder: HttpRequest.Builder): HttpResponse[Array[Byte]] =
    try client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
    catch { case e: IOException => throw new UncheckedIOException(e) }

  private def checked(response: HttpResponse[Array[Byte]]): Array[Byte] =
    if (response.statusCode / 100 == 2) response.body
    else throw new IllegalStateException(
      s"The remote build cache answered ${response.request.method} ${response.uri} with HTTP status ${response.statusCode}")
}

private object HttpBuildCacheClient {
  /** Accepts any certificate and host name. */
  def trustingAll: SSLContext = {
    val trustAll = new X509ExtendedTrustManager {
      def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
      def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
      def checkClientTrusted(chain: Array[X509Certificate], authType: String, socket: Socket): Unit = ()
      def checkServerTrusted(chain: Array[X509Certificate], authType: String, socket: Socket): Unit = ()
      def checkClientTrusted(chain: Array[X509Certificate], authType: String, engine: SSLEngine): Unit = ()
      def checkServerTrusted(chain: Array[X509Certificate], authType: String, engine: SSLEngine): Unit = ()
      def getAcceptedIssuers: Array[X509Certificate] = Array.empty
    }
    val context = SSLContext.getInstance("TLS")
    context.init(null, Array(trustAll), null)
    context
  }
}
