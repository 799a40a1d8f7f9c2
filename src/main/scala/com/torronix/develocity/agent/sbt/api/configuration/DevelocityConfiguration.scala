package com.torronix.develocity.agent.sbt.api.configuration

import java.io.File
import java.net.URL
import java.time.Duration

import com.torronix.scan.plugin.internal.events.listeners.BuildResult

/**
 * The plugin's configuration, the value of `develocityConfiguration` in `ThisBuild` or `Global`.
 * Change it with `copy`, e.g. `previous.copy(server = previous.server.copy(url = Some(url("https://develocity.example"))))`.
 */
final case class DevelocityConfiguration(
  server: Server = Server(),
  buildScan: BuildScan = BuildScan(),
  buildCache: BuildCache = BuildCache(),
  testRetry: TestRetry = TestRetry(),
  projectId: ProjectId = ProjectId.Anonymous,
  storageDirectory: Option[File] = None
)

object DevelocityConfiguration {
  val default: DevelocityConfiguration = DevelocityConfiguration()
}

/** The server that receives build scans; without a url, scans go to the public server. */
final case class Server(
  url: Option[URL] = None,
  allowUntrusted: Boolean = false,
  accessKey: Option[String] = None,
  edgeDiscovery: Boolean = false
)

final case class BuildScan(
  backgroundUpload: Boolean = false,
  capture: Capture = Capture(),
  obfuscation: Obfuscation = Obfuscation(),
  publishing: Publishing = Publishing.always,
  tags: Set[String] = Set.empty,
  links: Map[String, URL] = Map.empty,
  values: Map[String, String] = Map.empty,
  /** The terms of use URL, and whether they are agreed to. */
  termsOfUse: Option[(URL, Boolean)] = None
) {
  /** Whether a build without failures would be published. */
  def shouldPublish(): Boolean = publishing.shouldPublish(PublishContext(new BuildResult(java.util.Collections.emptyList())))
}

final case class Capture(buildLogging: Boolean = true, resourceUsage: Boolean = true)

/** Functions applied to personal data before it goes into a build scan. */
final case class Obfuscation(
  username: String => String = identity,
  hostname: String => String = identity,
  ipAddresses: Seq[String] => Seq[String] = identity,
  externalProcessName: String => String = identity
)

final case class Publishing(shouldPublish: PublishContext => Boolean)

object Publishing {
  val always: Publishing = Publishing(_ => true)
  val onlyIfFailed: Publishing = Publishing(_.buildResult.buildFailed)
}

/** What a publishing decision can look at. */
final case class PublishContext(buildResult: BuildResult)

final case class BuildCache(local: LocalBuildCache = LocalBuildCache(), remote: RemoteBuildCache = RemoteBuildCache())

final case class LocalBuildCache(
  enabled: Boolean = false,
  storeEnabled: Boolean = true,
  directory: Option[File] = None,
  cleanup: LocalBuildCacheCleanup = LocalBuildCacheCleanup()
)

final case class LocalBuildCacheCleanup(
  enabled: Boolean = true,
  retention: Duration = Duration.ofDays(7),
  interval: Duration = Duration.ofDays(1)
)

final case class RemoteBuildCache(enabled: Boolean = false, storeEnabled: Boolean = false, server: RemoteBuildCache.Server = RemoteBuildCache.Server()) {
  type UsernameAndPassword = RemoteBuildCache.UsernameAndPassword
}

object RemoteBuildCache {
  final case class UsernameAndPassword(username: String, password: String)

  final case class Server(
    url: Option[URL] = None,
    usernameAndPassword: Option[UsernameAndPassword] = None,
    allowUntrusted: Boolean = false,
    allowInsecureProtocol: Boolean = false,
    useExpectContinue: Boolean = false
  )
}

/** Failed tests are run again up to maxRetries times; retrying stops after more than maxFailures failures (0: no limit). */
final case class TestRetry(maxRetries: Int = 0, maxFailures: Int = 0, flakyTestPolicy: FlakyTestPolicy = FlakyTestPolicy.DoNotFail)

sealed trait FlakyTestPolicy

object FlakyTestPolicy {
  case object DoNotFail extends FlakyTestPolicy
  case object Fail extends FlakyTestPolicy
}

sealed trait ProjectId

object ProjectId {
  case object Anonymous extends ProjectId
  final case class NamedProject(identifier: String) extends ProjectId

  def apply(identifier: String): ProjectId = NamedProject(identifier)
}
