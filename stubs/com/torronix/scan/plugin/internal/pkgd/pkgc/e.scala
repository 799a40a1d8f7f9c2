// Stand-in for the outside end of a build scan: closes the spool, then dumps the scan to a file,
// publishes it, or keeps it for a later publish.
package com.torronix.scan.plugin.internal.pkgd.pkgc

import java.io.File
import java.net.URL
import java.util

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.agent.tool.AgentToolDefaults
import com.torronix.scan.plugin.internal.concurrent.Worker
import com.torronix.scan.plugin.internal.publishing._
import com.torronix.scan.plugin.internal.{pkgd, pkge, pkgg, pkgk}

object e {
  /** Stops the worker, so that every queued event is written, then closes the spool. */
  def a(worker: Worker, sink: b): SpoolResult = {
    worker.stop()
    sink.close()
  }

  def a(dumpScan: Boolean, warnings: pkgg.a, clock: pkgd.pkga.b, spoolResult: SpoolResult,
        requestFactory: PublishRequestFactory, connectionFactory: PublishConnectionFactory,
        scanEnvironment: pkge.a, uploadDefaults: AgentToolDefaults, publisher: Publisher, serverUrl: Option[URL],
        control: PublishControl, output: pkgg.d, agentVersion: BuildAgentToolVersion, publishSettings: PublishRequestSettings,
        publishPolicy: pkgk.pkgb.b, attempt: pkgk.pkgb.c, termsOfUse: pkgk.pkgd.e, failures: util.List[Throwable]): Unit =
    spoolResult.file match {
      case None => if (dumpScan) output.a("No Build Scan data was captured: nothing to write.")
      case Some(spool) =>
        val scanText = Publisher.read(spool)
        if (dumpScan) {
          val file = publisher.dump(scanText, new File(sys.props("user.dir")), clock.now().millis)
          output.a("Build Scan written to " + file.getAbsolutePath)
        } else {
          val previousPublishedNow = Publisher.pinned.getAndSet(false)
          if (control.d()) {
            if (!previousPublishedNow) publisher.keep(scanText)
          } else if (!publishPolicy.allows(control.answer)) {
            publisher.keep(scanText)
          } else if (serverUrl.isEmpty && !termsOfUse.requireAccepted(warnings.b, output.a)) {
            publisher.keep(scanText)
          } else if (publisher.inBackground) {
            publisher.uploadInBackground(scanText, publishSettings, requestFactory, connectionFactory, scanEnvironment, uploadDefaults)
            publisher.forget()
            output.a("The Build Scan will be uploaded in the background.")
          } else {
            try {
              output.a("Publishing Build Scan...")
              val link = publisher.upload(scanText, publishSettings, requestFactory, connectionFactory, scanEnvironment, uploadDefaults)
              publisher.forget()
              output.a(link)
            } catch {
              case failure: Exception =>
                publisher.reportFailure(failure)
                publisher.logFailure(s"Upload failed after ${attempt.elapsedMillis} ms; the scan data was kept for a later publish", failure)
                publisher.keep(scanText)
            }
          }
        }
        spool.delete()
    }
}
