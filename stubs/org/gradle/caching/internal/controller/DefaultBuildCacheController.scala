// Stand-in for the outside build-cache API: a controller over a local directory cache and/or a remote
// HTTP cache, running each step as a build operation reported to the given listeners.
package org.gradle.caching.internal.controller

import java.io.File
import java.net.URI
import java.nio.file.{Files, StandardCopyOption}
import java.time.Duration
import java.util.Optional

import scala.collection.JavaConverters._

import com.torronix.enterprise.agent.buildcache.remote.{RemoteKey, RemoteLoadDetails, RemoteStoreDetails, TooLargeArtifact}
import org.gradle.caching.BuildCacheKey
import org.gradle.caching.internal.CacheableEntity
import org.gradle.caching.internal.controller.service.BuildCacheLoadResult
import org.gradle.caching.internal.operations.{BuildCacheArchivePackBuildOperationType => Pack, BuildCacheArchiveUnpackBuildOperationType => Unpack}
import org.gradle.caching.internal.operations.{BuildCacheLocalLoadBuildOperationType => LocalLoad, BuildCacheLocalStoreBuildOperationType => LocalStore}
import org.gradle.caching.internal.operations.{BuildCacheRemoteLoadBuildOperationType => RemoteLoad, BuildCacheRemoteStoreBuildOperationType => RemoteStore}
import org.gradle.caching.internal.origin.OriginMetadata
import org.gradle.caching.internal.packaging.impl.{FilePermissionAccess, ZipEntryPacker}
import org.gradle.internal.hash.HashCode
import org.gradle.internal.operations.{BuildOperationListener, DefaultBuildOperationRunner}
import org.gradle.internal.operations.DefaultBuildOperationRunner.BuildOperationExecutionListener
import org.gradle.internal.snapshot.FileSystemSnapshot

import DefaultBuildCacheController._

/**
 * Load: local load; on a local miss, remote load; on a hit, unpack, then (remote hit, local store
 * enabled) local store. Store (only if some store is enabled): pack, local store, remote store. A
 * remote store larger than `maxArchiveSize` is refused (not stored, no failure). A failed remote
 * store is reported in its progress details, ends the operation as not stored, and is then thrown.
 * Other failures end their operation as failed and are thrown.
 */
class DefaultBuildCacheController(
    local: Option[LocalCache],
    remote: Option[RemoteCache],
    permissions: FilePermissionAccess,
    executionListeners: Seq[BuildOperationExecutionListener],
    progressListeners: Seq[BuildOperationListener],
    buildInvocationId: String
) extends BuildCacheController {

  private val operations = new DefaultBuildOperationRunner(executionListeners, progressListeners)
  private val packer = new ZipEntryPacker(permissions)
  private val client = remote.map(new HttpBuildCacheClient(_))

  override def isEnabled: Boolean = local.isDefined || remote.isDefined

  override def load(key: BuildCacheKey, entity: CacheableEntity): Optional[BuildCacheLoadResult] = {
    val hex = key.getHashCode
    val fromLocal = local.flatMap(loadLocal(_, hex))
    val fromRemote = if (fromLocal.isDefined) None else client.flatMap(loadRemote(_, hex))
    fromLocal.orElse(fromRemote) match {
      case None => Optional.empty[BuildCacheLoadResult]()
      case Some(archive) =>
        val origin = operations.call(Unpack.Details(hex, archive.length)) { op =>
          val (origin, count) = packer.unpack(entity, archive)
          op.setResult(Unpack.Result(count))
          origin
        }
        for (l <- local if l.storeEnabled; a <- fromRemote) storeLocal(l, hex, a)
        Optional.of(BuildCacheLoadResult(origin))
    }
  }

  override def store(key: BuildCacheKey, entity: CacheableEntity, snapshots: java.util.Map[String, FileSystemSnapshot], executionTime: Duration): Unit = {
    val localTarget = local.filter(_.storeEnabled)
    val remoteTarget = for (r <- remote if r.storeEnabled; c <- client) yield (r, c)
    if (localTarget.isDefined || remoteTarget.isDefined) {
      val hex = key.getHashCode
      val origin = OriginMetadata(HashCode.fromString(hex), buildInvocationId, executionTime)
      val archive = operations.call(Pack.Details(hex)) { op =>
        val (archive, count) = packer.pack(entity, snapshots.asScala.toMap, origin)
        op.setResult(Pack.Result(archive.length, count))
        archive
      }
      localTarget.foreach(storeLocal(_, hex, archive))
      remoteTarget.foreach { case (r, c) => storeRemote(r, c, hex, archive) }
    }
  }

  // Nothing stays open between calls: files are closed after each step, and the JDK 17 HTTP client
  // has no close.
  override def close(): Unit = ()

  private def loadLocal(l: LocalCache, hex: String): Option[Array[Byte]] =
    operations.call(LocalLoad.Details(hex)) { op =>
      val file = new File(l.directory, hex)
      val archive = if (file.isFile) Some(Files.readAllBytes(file.toPath)) else None
      op.setResult(LocalLoad.Result(archive.isDefined, archive.fold(0L)(_.length.toLong)))
      archive
    }

  private def loadRemote(c: HttpBuildCacheClient, hex: String): Option[Array[Byte]] =
    operations.call(RemoteLoad.Details(hex)) { op =>
      val archive = try c.get(hex) finally op.progress(RemoteLoadDetails(RemoteLoadDetails.Result(RemoteKey(hex))))
      op.setResult(RemoteLoad.Result(archive.isDefined, archive.fold(0L)(_.length.toLong)))
      archive
    }

  private def storeLocal(l: LocalCache, hex: String, archive: Array[Byte]): Unit =
    operations.call(LocalStore.Details(hex, archive.length)) { op =>
      val dir = Files.createDirectories(l.directory.toPath)
      val part = Files.write(Files.createTempFile(dir, hex, ".part"), archive)
      Files.move(part, dir.resolve(hex), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      op.setResult(LocalStore.Result(true))
    }

  private def storeRemote(r: RemoteCache, c: HttpBuildCacheClient, hex: String, archive: Array[Byte]): Unit = {
    val failure = operations.call(RemoteStore.Details(hex, archive.length)) { op =>
      val key = RemoteKey(hex)
      val (failure, tooLarge) =
        if (archive.length > r.maxArchiveSize) (None, TooLargeArtifact(archive.length.toLong))
        else try { c.put(hex, archive); (None, null) } catch { case e: RuntimeException => (Some(e), null) }
      op.progress(RemoteStoreDetails(RemoteStoreDetails.Failure(failure.orNull, key), tooLarge))
      op.setResult(RemoteStore.Result(failure.isEmpty && tooLarge == null))
      failure
    }
    failure.foreach(throw _)
  }
}

object DefaultBuildCacheController {
  /** Entries are files named by key hex in `directory`; stored only when `storeEnabled`. */
  final case class LocalCache(directory: File, storeEnabled: Boolean)

  /**
   * Entries at `baseUri` + key hex (so `baseUri` ends with '/'). Username and password (Basic) win
   * over an access key (Bearer). `maxArchiveSize` in bytes.
   */
  final case class RemoteCache(
      baseUri: URI,
      usernamePassword: Option[(String, String)],
      accessKey: Option[String],
      storeEnabled: Boolean,
      allowUntrusted: Boolean,
      useExpectContinue: Boolean,
      maxArchiveSize: Long = DefaultMaxArchiveSize
  )

  val DefaultMaxArchiveSize: Long = 100L * 1024 * 1024
}
