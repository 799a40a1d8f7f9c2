// Stand-in for the outside connection values: HTTP header, user agent and project name.
package com.torronix.scan.agent.common.connection

final case class HttpHeader(name: String, value: String)

object HttpHeader {
  def of(name: String, value: String): HttpHeader = HttpHeader(name, value)
}

final class UserAgent private (val header: HttpHeader) {
  def value: String = header.value
}

object UserAgent {
  def of(header: HttpHeader): UserAgent = new UserAgent(header)

  /** The JVM's "http.agent" property when set, else a generic agent with the Java version. */
  def default: UserAgent = of(HttpHeader.of("User-Agent",
    sys.props.getOrElse("http.agent", s"build-agent (Java ${sys.props("java.version")})")))
}

/** The project a request is made for; anonymous has no name. */
final class ProjectName private (val name: Option[String]) {
  override def toString: String = name.getOrElse("<anonymous>")
}

object ProjectName {
  val anonymous: ProjectName = new ProjectName(None)

  def of(name: String): ProjectName = new ProjectName(Some(name))
}
