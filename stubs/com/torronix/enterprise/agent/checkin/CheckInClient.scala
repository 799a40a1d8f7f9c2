// Stand-in for the outside check-in client: asks the server, on a daemon thread, which edge node
// (address, name, location) the build should use.
package com.torronix.enterprise.agent.checkin

import java.net.URI

import com.torronix.enterprise.agent.kind.AgentKind
import com.torronix.scan.plugin.internal.connection.settings.ConnectionSettings
import com.torronix.scan.plugin.internal.logging.LogSink

import scala.util.control.NonFatal

class CheckInException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

final class CheckInRequest(val settings: ConnectionSettings)

/** The edge node: `a` its name, `b` its location, `c` its address. */
final class CheckInResponse(val a: String, val b: String, val c: URI) {
  def nodeAddress(): URI = c
  def location(): String = b
}

/** Exactly one of the two is set once the check-in is done; both are null before. */
final class CheckInResult(successValue: CheckInResponse, failureValue: Throwable) {
  def success(): CheckInResponse = successValue
  def failure(): Throwable = failureValue
}

class CheckInClient(agentKind: AgentKind, callback: CheckInResult => Unit, log: LogSink) {
  @volatile private var outcome = new CheckInResult(null, null)

  def result(): CheckInResult = outcome

  /** Returns at once; the callback gets the result. A request without a server address is refused here. */
  def checkIn(request: CheckInRequest): Unit = {
    val settings = request.settings
    val address = settings.develocityAddress
    if (address.isEmpty()) throw new CheckInException("Edge discovery needs a server address, but none is configured.")
    val key = Option(agentKind.resolveAccessKey(address.host(), settings.accessKey.orNull).orElse(null))
    val thread = new Thread(() => {
      outcome = try {
        log.debug(s"Checking in at ${address.resolve("check-in").uri}")
        val fields = settings.post("check-in", "", key, settings.userAgent.value).split('\n').map(_.split("=", 2)).collect {
          case Array(k, v) => k.trim -> v.trim
        }.toMap
        val node = fields.getOrElse("address", throw new CheckInException("The check-in answer has no edge address."))
        new CheckInResult(new CheckInResponse(fields.getOrElse("name", node), fields.get("location").orNull, URI.create(node)), null)
      } catch {
        case e: CheckInException => new CheckInResult(null, e)
        case NonFatal(e) => new CheckInResult(null, new CheckInException(s"Edge discovery at $address failed: ${Option(e.getMessage).getOrElse(e.toString)}", e))
      }
      callback(outcome)
    }, "edge-check-in")
    thread.setDaemon(true)
    thread.start()
  }
}
