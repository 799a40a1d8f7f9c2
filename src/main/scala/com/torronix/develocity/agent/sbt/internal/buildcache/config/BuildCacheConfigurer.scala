/*
 * Builds the local and remote build cache settings from an sbt plugin context and writes a summary
 * of them to the log. configure is the entry point. The local side uses the configured directory,
 * or a "build-cache" folder under the plugin storage directory. The remote side resolves an access
 * key and may run Edge discovery through a check-in call bounded by a timeout, publishing the
 * result on the context's message bus. It then falls back to an explicitly configured URL or to
 * the Develocity server's /cache/ path. logConfiguration reads a finished BuildCacheConfig, and
 * its isActive flags decide whether a full summary or a one-line notice is printed.
 */
package com.torronix.develocity.agent.sbt
package internal
package buildcache.config

import com.torronix.develocity.agent.sbt.api.configuration.{LocalBuildCache, LocalBuildCacheCleanup, RemoteBuildCache}
import com.torronix.develocity.agent.sbt.internal.buildcache.BuildLogger
import com.torronix.develocity.agent.sbt.internal.buildcache.cacheability.{BuildCacheabilityV1, DisabledCacheability, DisabledRemoteCacheability, DiscoveredCacheability, EnabledCacheability, UnavailableCacheability}
import com.torronix.develocity.agent.sbt.internal.listeners.DevelocityCheckInFinished
import com.torronix.develocity.agent.sbt.internal.logging.XsbtiLoggerAdapter
import com.torronix.develocity.agent.sbt.internal.settings.{ConnectionSettingsFactory, ProxySettings, SystemProperties}
import com.torronix.develocity.agent.sbt.internal.buildscan.WorkerThreadUtils.timeBlock
import com.torronix.enterprise.agent.checkin.{CheckInClient, CheckInException, CheckInRequest}
import com.torronix.scan.agent.common.server.{DevelocityAddress, ServerAddress}
import com.torronix.scan.plugin.internal.connection.settings.ConnectionSettingsBuilder.Purpose.BUILD_CACHE
import com.torronix.scan.plugin.internal.text.Durations.pluralizeWithCount
import sbt.fileToRichFile
import sbt.util.InterfaceUtil.toOption
import sbt.util.Logger

import java.net.{URI, URISyntaxException}
import java.util.concurrent.TimeUnit.{MILLISECONDS, SECONDS}
import java.util.concurrent.TimeoutException
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Promise}
import scala.util.Success

object BuildCacheConfigurer {

  /**
   * Read once when the object initializes: the system property value is converted to milliseconds,
   * and an absent property gives 10 seconds.
   */
  private val edgeDiscoveryTimeout = SystemProperties.edgeSelectionTimeout
    .read(sys.props)
    .map(timeout => Duration(timeout.toMillis, MILLISECONDS))
    .getOrElse(Duration(10, SECONDS))

  def logConfiguration(config: BuildCacheConfig, logger: BuildLogger): Unit = {
    // Both sides inactive yields a single notice, so the cacheability details below are only
    // described when at least one cache is active.
    if (!config.local.isActive && !config.remote.isActive) {
      logger.info(s"Build caches are not configured or enabled")
      ()
    } else {
      val builder = new StringBuilder
      builder ++= s"Using the build cache with the following configuration:\n"

      {
        builder ++= s"  Local build cache: "

        // Unavailable variants carry their own reason text, which is printed in place of the
        // store, directory and cleanup details.
        config.local.cacheability match {
          case EnabledCacheability => {
            builder ++= s"enabled\n"
            builder ++= s"      storeEnabled: ${config.local.storeEnabled}\n"
            builder ++= s"      directory: ${config.local.directory}\n"
            builder ++= s"      cleanup: "
            config.local.cleanup match {
              case cleanup if cleanup.isActive => {
                builder ++= s"enabled\n"
                builder ++= s"          retention: ${pluralizeWithCount(cleanup.retention)}\n"
                builder ++= s"          interval: ${pluralizeWithCount(cleanup.interval)}\n"
              }
              case _ => {
                builder ++= s"disabled\n"
              }
            }
          }
          case i: UnavailableCacheability => {
            builder ++= s"disabled\n"
            builder ++= s"      ${i.reason}\n"
          }
        }
      }

      {
        builder ++= s"  Remote build cache: "

        config.remote.cacheability match {
          case EnabledCacheability => {
            builder ++= s"enabled\n"
            // details.get relies on remoteCacheability returning EnabledCacheability only when an
            // endpoint was found or the Develocity address is non-empty. In both cases
            // remoteBuildCache fills details, either with that endpoint or with the server's
            // /cache/ fallback.
            builder ++= s"      url: ${config.remote.details.get.address.uri}\n"
            builder ++= s"      location: ${config.remote.details.get.location.getOrElse("unknown")}\n"
            builder ++= s"      authentication: ${describeAuthentication(config.remote)}\n"
            builder ++= s"      storeEnabled: ${config.remote.storeEnabled}\n"
            builder ++= s"      allowUntrustedServer: ${config.remote.allowUntrustedServer}\n"
            builder ++= s"      allowInsecureProtocol: ${config.remote.allowInsecureProtocol}\n"
            builder ++= s"      useExpectContinue: ${config.remote.useExpectContinue}\n"
          }
          case i: UnavailableCacheability => {
            builder ++= s"disabled\n"
            builder ++= s"      ${i.reason}\n"
          }
        }
      }

      logger.info(builder.mkString)
    }
  }

  /**
   * Example: with both an access key and a username and password, this returns "access key, and
   * username and password. Username and password takes precedence.", which matches the Left-first
   * order of RemoteBuildCacheConfiguration.credentials.
   */
  private def describeAuthentication(remote: RemoteBuildCacheConfiguration): String = {
    val key = remote.accessKey.isDefined
    val userPassword = remote.usernameAndPassword.isDefined

    if (!key) {
      if (!userPassword) {
        "none"
      } else {
        "username and password"
      }
    } else {
      "access key" + (if (userPassword) {
        ", and username and password. Username and password takes precedence."
      } else {
        ""
      })
    }
  }

  /**
   * Only an SbtPluginContext can supply the configuration, paths and message bus used below; any
   * other context fails fast.
   */
  def configure(ctx: PluginContext, logger: Logger): BuildCacheConfig = ctx match {
    case ctx: SbtPluginContext => BuildCacheConfig(localBuildCache(ctx), remoteBuildCache(ctx, logger))
    case _ => throw new IllegalStateException("The BuildCache cannot be configured without a valid context.")
  }

  private def localBuildCache(ctx: SbtPluginContext): LocalBuildCacheConfiguration = {
    val cache = ctx.configuration.buildCache.local

    // The directory is canonicalized, so a relative or unset directory is logged and used as an
    // absolute path, such as storageDir/build-cache when none is configured.
    LocalBuildCacheConfiguration(
      localCacheability(cache),
      cache.storeEnabled,
      cache.directory.getOrElse(ctx.getPaths.storageDir.toFile / "build-cache").getCanonicalFile,
      cleanupConfiguration(cache.cleanup)
    )
  }

  private def localCacheability(local: LocalBuildCache): BuildCacheabilityV1 = {
    if (local.enabled) EnabledCacheability else DisabledCacheability
  }

  private def cleanupConfiguration(cleanup: LocalBuildCacheCleanup) = {
    LocalBuildCacheCleanupConfiguration(cleanup.enabled, cleanup.interval, cleanup.retention)
  }

  private def remoteBuildCache(ctx: SbtPluginContext, logger: Logger): RemoteBuildCacheConfiguration = {
    val configuration = ctx.configuration
    val cache = configuration.buildCache.remote
    val connectionSettings = ConnectionSettingsFactory.connectionSettings(configuration).build(BUILD_CACHE)
    val develocityAddress = connectionSettings.develocityAddress

    // An access key is resolved only when a Develocity address exists, because the lookup is keyed
    // by that address's host; the configured key is passed as null when absent.
    val maybeAccessKey: Option[String] = if (!develocityAddress.isEmpty()) {
      toOption(ctx.interactiveModeResolved().resolveAccessKey(develocityAddress.host(), configuration.server.accessKey.orNull))
    } else {
      None
    }

    // Edge discovery needs the feature flag, a server URL and an access key; missing any one of
    // them skips the check-in entirely.
    val edgeDiscovery: Boolean = configuration.server.edgeDiscovery && configuration.server.url.isDefined && maybeAccessKey.isDefined

    val maybeDiscoveredBuildCacheAddress: Option[BuildCacheServerEndpoint] = {
      // Example: a configured URL with user info and the path "/cache" becomes the same scheme,
      // host and port with no user info and the path "/cache/", with no location.
      val explicitlyConfiguredBuildCacheUrl: Option[BuildCacheServerEndpoint] = cache.server.url
        .map(_.toURI)
        .map(withoutUserInfo)
        .map(withTrailingSlash)
        .map(uri => BuildCacheServerEndpoint(ServerAddress.of(uri), None))

      if (edgeDiscovery) {
        // The check-in callback completes this promise; if it does not fire within
        // edgeDiscoveryTimeout, Await.ready throws TimeoutException, which the catch below
        // handles.
        val discoveryResult = Promise[Unit]()
        val client = new CheckInClient(ctx.interactiveModeResolved(),
          _ => discoveryResult.complete(Success(())),
          new XsbtiLoggerAdapter(logger))
        try {
          timeBlock("develocityCheckIn") {
            client.checkIn(new CheckInRequest(connectionSettings))
            Await.ready(discoveryResult.future, edgeDiscoveryTimeout)
          }

          val result = client.result()
          // Right holds the success when it is non-null; otherwise Left holds the failure, which
          // may be None, so the warning below can print nothing.
          val either = Either.cond(result.success() != null, result.success(), Option(result.failure()))
          ctx.messageBus.publish(DevelocityCheckInFinished(either))
          either match {
            case Right(success) =>
              // An explicit cache URL overrides a successful discovery, but the discovered result
              // has still been published on the message bus.
              if (configuration.buildCache.remote.server.url.isDefined) {
                logger.warn(s"A build cache server address was configured overriding the result of Edge discovery.")
                explicitlyConfiguredBuildCacheUrl
              } else {
                // The discovered node's address is rebased to its /cache/ path and keeps the
                // reported location for the log summary.
                val address = DevelocityAddress.parse(success.nodeAddress().toString).resolve("/cache/")
                Some(BuildCacheServerEndpoint(address, Option(success.location())))
              }
            case Left(failure) =>
              failure.foreach(ex => logger.warn(ex.getMessage))
              explicitlyConfiguredBuildCacheUrl
          }
        } catch {
          // Timeouts and check-in exceptions both fall back to the explicit URL, which may be
          // None; no DevelocityCheckInFinished message is published on these paths.
          case _: TimeoutException =>
            logger.warn(s"Develocity Edge Discovery timed out after $edgeDiscoveryTimeout.")
            explicitlyConfiguredBuildCacheUrl

          case ex: CheckInException =>
            logger.warn(ex.getMessage)
            explicitlyConfiguredBuildCacheUrl
        }
      } else {
        explicitlyConfiguredBuildCacheUrl
      }
    }

    RemoteBuildCacheConfiguration(
      remoteCacheability(cache,
        maybeDiscoveredBuildCacheAddress.map(_.address.uri),
        develocityAddress),
      cache.storeEnabled,
      maybeDiscoveredBuildCacheAddress.orElse(if (!develocityAddress.isEmpty()) {
        // Without a discovered or explicit endpoint, the remote cache defaults to the Develocity
        // server's /cache/ path.
        Some(BuildCacheServerEndpoint(develocityAddress.resolve("/cache/"), None))
      } else {
        None
      }),
      ProxySettings.select(property => !property.isAvailable()),
      cache.server.usernameAndPassword,
      maybeAccessKey,
      cache.server.allowUntrusted,
      cache.server.allowInsecureProtocol,
      cache.server.useExpectContinue,
      ctx.getPluginVersion,
      configuration.projectId)
  }

  /**
   * The URI is rebuilt from all of its parts except user info; a URISyntaxException from the
   * rebuild surfaces as an IllegalArgumentException.
   */
  private def withoutUserInfo(url: URI) = {
    try {
      new URI(url.getScheme, null, url.getHost, url.getPort, url.getPath, url.getQuery, url.getFragment)
    } catch {
      case ex: URISyntaxException =>
        throw new IllegalArgumentException("Error constructing URL for http build cache.", ex)
    }
  }

  /**
   * This is a plain string check, so a URI whose string form already ends in "/" is returned
   * unchanged.
   */
  private def withTrailingSlash(url: URI) = {
    if (url.toString.endsWith("/")) {
      url
    } else {
      URI.create(url + "/")
    }
  }

  /**
   * remote disabled gives DisabledRemoteCacheability. Otherwise a discovered or explicit URL, or a
   * non-empty Develocity address, gives EnabledCacheability. Only with none of these does it give
   * DiscoveredCacheability.
   */
  private def remoteCacheability(remote: RemoteBuildCache, maybeBuildCacheUrl: Option[URI], develocityAddress: DevelocityAddress): BuildCacheabilityV1 = {
    if (!remote.enabled) {
      DisabledRemoteCacheability
    } else if (maybeBuildCacheUrl.isDefined || !develocityAddress.isEmpty()) {
      EnabledCacheability
    } else {
      DiscoveredCacheability
    }
  }

}
