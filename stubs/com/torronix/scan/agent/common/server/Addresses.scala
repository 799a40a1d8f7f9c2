// Stand-in for the outside server addresses: the configured server (may be unset) and the
// endpoints resolved against it.
package com.torronix.scan.agent.common.server

import java.net.URI

final case class ServerAddress(uri: URI) {
  def url: String = uri.toString

  def value: URI = uri
}

object ServerAddress {
  def of(uri: URI): ServerAddress = ServerAddress(uri)
}

final class DevelocityAddress private (address: Option[URI]) {
  def isEmpty(): Boolean = address.isEmpty

  def host(): String = address.map(_.getHost).orNull

  /** `path` is taken below the server's own path, so "/cache/" on http://h/ctx gives http://h/ctx/cache/. */
  def resolve(path: String): ServerAddress = {
    val base = address.getOrElse(throw new IllegalStateException("No server address is configured"))
    val withSlash = if (base.getPath.endsWith("/")) base else URI.create(base.toString + "/")
    ServerAddress.of(withSlash.resolve(path.stripPrefix("/")))
  }

  override def toString: String = address.fold("<none>")(_.toString)
}

object DevelocityAddress {
  val empty: DevelocityAddress = new DevelocityAddress(None)

  def parse(text: String): DevelocityAddress =
    if (text == null || text.trim.isEmpty) empty else new DevelocityAddress(Some(URI.create(text.trim)))
}
