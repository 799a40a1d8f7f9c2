// Stand-in for the outside publisher: uploads scans (now, or in the background through the
// pending-scans directory), keeps the scan data of an unpublished build for a later publish, and
// logs upload failures.
package com.torronix.scan.plugin.internal.publishing

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardOpenOption}
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.{Consumer, Supplier}

import com.torronix.enterprise.agent.kind.AgentKind
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.agent.tool.{AgentToolDefaults, AgentToolInfo}
import com.torronix.scan.plugin.internal.logging.LoggingController
import com.torronix.scan.plugin.internal.results.BuildResultFactory
import com.torronix.scan.plugin.internal.stacktrace.StacktraceSanitizer
import com.torronix.scan.plugin.internal.{pkge, pkgg, pkgi}

final case class PublishOutcome(link: Option[String], failure: Option[Throwable])

trait PublishFailureReporter {
  def report(output: pkgg.d, failure: Throwable): Unit
}

class PublishingDefaults extends PublishFailureReporter {
  override def report(output: pkgg.d, failure: Throwable): Unit =
    output.b("Publishing the Build Scan failed: " + failure.getMessage, failure)
}

object PublishingDefaults {
  val INSTANCE: PublishingDefaults = new PublishingDefaults
}

class Publisher(versionedDataDir: File, uploadFailureLog: File, agentKind: AgentKind, output: pkgg.d,
                toolVersion: BuildAgentToolVersion, backgroundUpload: Supplier[java.lang.Boolean],
                sanitizer: StacktraceSanitizer, reporter: PublishFailureReporter, onOutcome: Consumer[PublishOutcome]) {

  def this(versionedDataDir: File, uploadFailureLog: File, agentKind: AgentKind, output: pkgg.d,
           toolVersion: BuildAgentToolVersion, backgroundUpload: Supplier[java.lang.Boolean]) =
    this(versionedDataDir, uploadFailureLog, agentKind, output, toolVersion, backgroundUpload,
      BuildResultFactory.INSTANCE, PublishingDefaults.INSTANCE, (_: PublishOutcome) => ())

  def inBackground: Boolean = java.lang.Boolean.TRUE == backgroundUpload.get

  /** The scan data of the last build that was not published. */
  val previousFile: File = new File(versionedDataDir, "previous-build-scan.txt")

  def previous: Option[String] = if (previousFile.isFile) Some(Publisher.read(previousFile)) else None

  def keep(scanText: String): Unit = Publisher.write(previousFile, scanText)

  def forget(): Unit = previousFile.delete()

  def dump(scanText: String, dir: File, millis: Long): File = {
    val file = new File(dir, s"build-scan-$millis.txt")
    Publisher.write(file, scanText)
    file
  }

  def upload(scanText: String, settings: PublishRequestSettings, requests: PublishRequestFactory,
             connections: PublishConnectionFactory, environment: pkge.a, defaults: AgentToolDefaults): String =
    try {
      val link = connections.post(requests.request(scanText, settings, environment, defaults), settings, defaults)
      onOutcome.accept(PublishOutcome(Some(link), None))
      link
    } catch {
      case e: Exception =>
        onOutcome.accept(PublishOutcome(None, Some(e)))
        throw e
    }

  def upload(scanText: String, settings: PublishRequestSettings): String =
    upload(scanText, settings, new PublishRequestFactory(settings.serverUrl, agentKind, AgentToolInfo.of(toolVersion.toolType)),
      new PublishConnectionFactory, pkge.a.a, pkgi.j.a)

  /**
   * Stores the scan in the pending-scans directory and uploads it on a daemon thread; a JVM that
   * exits meanwhile waits up to 30 seconds for the upload.
   */
  def uploadInBackground(scanText: String, settings: PublishRequestSettings, requests: PublishRequestFactory,
                         connections: PublishConnectionFactory, environment: pkge.a, defaults: AgentToolDefaults): File = {
    val pending = new File(agentKind.scanDir, s"${System.currentTimeMillis}-${UUID.randomUUID()}.scan")
    Publisher.write(pending, scanText)
    val thread = new Thread(() =>
      try {
        val link = upload(scanText, settings, requests, connections, environment, defaults)
        pending.delete()
        output.a("Build Scan uploaded in the background: " + link)
      } catch {
        case e: Exception => logFailure("Background upload of " + pending + " failed; it stays pending", e)
      }, "build-scan-background-upload")
    thread.setDaemon(true)
    thread.start()
    Runtime.getRuntime.addShutdownHook(new Thread(() => thread.join(30000)))
    pending
  }

  def reportFailure(failure: Throwable): Unit = reporter.report(output, failure)

  def logFailure(what: String, failure: Throwable): Unit = synchronized {
    val entry = s"${Instant.now} [${toolVersion.toolType} ${toolVersion.toolVersion}, agent ${toolVersion.agentVersion}] $what\n${sanitizer.sanitize(failure)}\n"
    try {
      Files.createDirectories(uploadFailureLog.getAbsoluteFile.getParentFile.toPath)
      Files.write(uploadFailureLog.toPath, entry.getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    } catch {
      case e: java.io.IOException => output.b("Could not write the upload failure log " + uploadFailureLog, e)
    }
  }
}

object Publisher {
  /**
   * Set when this JVM published the previous build's data, so that the end of that same build (whose
   * own publishing is suppressed) does not replace the data with its own.
   */
  private[internal] val pinned = new AtomicBoolean

  private[internal] def read(file: File): String = new String(Files.readAllBytes(file.toPath), UTF_8)

  private[internal] def write(file: File, text: String): Unit = {
    Files.createDirectories(file.getAbsoluteFile.getParentFile.toPath)
    Files.write(file.toPath, text.getBytes(UTF_8))
  }
}

object PublisherFactory {
  def create(versionedDataDir: File, uploadFailureLog: File, agentKind: AgentKind, loggingController: LoggingController,
             toolVersion: BuildAgentToolVersion, sanitizer: StacktraceSanitizer, backgroundUpload: Supplier[java.lang.Boolean],
             reporter: PublishFailureReporter, onOutcome: Consumer[PublishOutcome]): Publisher =
    new Publisher(versionedDataDir, uploadFailureLog, agentKind, loggingController, toolVersion, backgroundUpload, sanitizer, reporter, onOutcome)
}
