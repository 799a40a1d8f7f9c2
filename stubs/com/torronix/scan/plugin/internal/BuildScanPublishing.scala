// Stand-in for the outside publishing of the previous build's scan: publishes the scan data kept
// from the last unpublished build and prints its link.
package com.torronix.scan.plugin.internal

import java.io.File
import java.util.{ArrayList => JArrayList, Map => JMap}
import java.util.function.Supplier

import com.torronix.scan.plugin.internal.events.EventStream
import com.torronix.scan.plugin.internal.events.listeners.BuildEventListener
import com.torronix.scan.plugin.internal.filelogging.FileLogger
import com.torronix.scan.plugin.internal.logging.LoggingController
import com.torronix.scan.plugin.internal.publishing.{PublishRequestSettings, Publisher}

final class BuildScanPublishing private (logging: LoggingController, settings: PublishRequestSettings, fileLogger: FileLogger,
                                         listener: BuildEventListener, publisher: Publisher, termsOfUse: pkgk.pkgd.e,
                                         retryMessage: Supplier[String], switches: JMap[String, String],
                                         systemProperties: JMap[String, String]) {
  def publish(): Unit = {
    val events = new JArrayList[String]
    val failures = new JArrayList[Throwable]
    def note(message: String): Unit = {
      events.add(message)
      fileLogger.log(message)
    }
    publisher.previous match {
      case None =>
        logging.out("There is no previous Build Scan to publish.")
        note("no previous build scan data")
      case Some(scanText) =>
        Publisher.pinned.set(true)
        if (systemProperties.containsKey("scan.dump")) {
          val file = publisher.dump(scanText, new File(systemProperties.getOrDefault("user.dir", ".")), System.currentTimeMillis)
          logging.out("Build Scan written to " + file.getAbsolutePath)
          note("previous build scan written to " + file)
        } else if ("true" == switches.get("offline")) {
          logging.out("A Build Scan cannot be published in offline mode.")
          note("not published: offline")
        } else if (settings.serverUrl.isEmpty && !termsOfUse.requireAccepted(logging.warn, logging.out)) {
          note("not published: terms of use not accepted")
        } else {
          try {
            logging.out("Publishing Build Scan...")
            val link = publisher.upload(scanText, settings)
            publisher.forget()
            logging.out(link)
            note("previous build scan published: " + link)
          } catch {
            case failure: Exception =>
              failures.add(failure)
              events.add("publishing the previous build scan failed: " + failure.getMessage)
              publisher.reportFailure(failure)
              publisher.logFailure("Publishing the previous build scan failed", failure)
              fileLogger.log("publishing the previous build scan failed", failure)
              logging.out(retryMessage.get)
          }
        }
    }
    listener.record(System.currentTimeMillis, new EventStream(events, failures))
  }
}

object BuildScanPublishing {
  def create(logging: LoggingController, settings: PublishRequestSettings, fileLogger: FileLogger, listener: BuildEventListener,
             publisher: Publisher, termsOfUse: pkgk.pkgd.e, retryMessage: Supplier[String], switches: JMap[String, String],
             systemProperties: JMap[String, String]): BuildScanPublishing =
    new BuildScanPublishing(logging, settings, fileLogger, listener, publisher, termsOfUse, retryMessage, switches, systemProperties)
}
