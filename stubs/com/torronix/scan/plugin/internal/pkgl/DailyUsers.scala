// Stand-in for the outside daily-users reporting: `h` posts the days a user ran a build to the
// server; `i` decides when, at most once a day, keeping unsent days for the next attempt.
package com.torronix.scan.plugin.internal.pkgl

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.time.{Clock, LocalDate}
import java.util.function.Supplier

import com.torronix.enterprise.agent.kind.AgentKind
import com.torronix.scan.plugin.internal.connection.settings.ConnectionSettings
import com.torronix.scan.plugin.internal.pkgg.d

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

class h(settings: Supplier[ConnectionSettings], userAgent: String, agentKind: Supplier[AgentKind], logger: d) {
  /** Posts the days; false when no server is configured (nothing sent). Throws when sending fails. */
  def send(days: Seq[LocalDate]): Boolean = {
    val s = settings.get()
    if (s.develocityAddress.isEmpty()) false
    else {
      val key = agentKind.get().resolveAccessKey(s.develocityAddress.host(), s.accessKey.orNull)
      s.post("daily-users", s"days=${days.mkString(",")} project=${s.projectName}", Option(key.orElse(null)), userAgent)
      true
    }
  }
}

class i(client: h, daysToCapture: Integer, clock: Clock, logger: d) {
  private val keep = Option(daysToCapture).map(_.intValue).getOrElse(7).max(1)

  /** State file lines: "reported=<last day sent>" and "pending=<days not sent yet, comma-separated>". */
  def a(baseDir: Path): Unit = {
    val file = baseDir.resolve("daily-users.properties")
    val state = if (Files.isRegularFile(file)) Files.readAllLines(file, UTF_8).asScala.map(_.split("=", 2)).collect {
      case Array(k, v) => k -> v
    }.toMap else Map.empty[String, String]
    val today = LocalDate.now(clock)
    val reported = state.get("reported").filter(_.nonEmpty)
    if (!reported.contains(today.toString)) {
      val pending = state.getOrElse("pending", "").split(',').filter(_.nonEmpty).map(LocalDate.parse).toSeq
      val days = (pending :+ today).distinct.sortBy(_.toEpochDay).takeRight(keep)
      def save(last: Option[String], unsent: Seq[LocalDate]): Unit = {
        Files.createDirectories(baseDir)
        Files.write(file, Seq(s"reported=${last.getOrElse("")}", s"pending=${unsent.mkString(",")}").asJava, UTF_8)
      }
      try {
        if (client.send(days)) save(Some(today.toString), Nil)
      } catch {
        case NonFatal(e) =>
          save(reported, days)
          logger.b(s"Could not send daily users for ${days.mkString(", ")}", e)
      }
    }
  }
}
