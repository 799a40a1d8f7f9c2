// Stand-in for the outside build-scan event model: build cache configuration, cache hit metadata
// and the start/finish events of each cache operation (keyed by operation id).
package com.torronix.scan.eventmodel.sbt.buildcache

import java.lang.{Boolean => JBoolean, Long => JLong}

import com.torronix.scan.eventmodel.sbt.SbtEnum
import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0

final case class SbtBuildCacheConfiguration_1_0(local: SbtBuildCacheLocalConnector_1_0, remote: SbtBuildCacheRemoteConnector_1_0)
/** A disabled connector has only the category and message set; an enabled one has them null. */
final case class SbtBuildCacheLocalConnector_1_0(disabledReasonCategory: SbtBuildCacheDisabledReasonCategory_1,
                                                 disabledReasonMessage: String, push: JBoolean,
                                                 directory: SbtFileRef_1_0, cleanupEnabled: JBoolean,
                                                 cleanupRetention: String, cleanupInterval: String)
final case class SbtBuildCacheRemoteConnector_1_0(disabledReasonCategory: SbtBuildCacheDisabledReasonCategory_1,
                                                  disabledReasonMessage: String, push: JBoolean, url: String,
                                                  authenticationType: SbtBuildCacheRemoteAuthenticationType_1,
                                                  allowUntrustedServer: JBoolean, allowInsecureProtocol: JBoolean,
                                                  useExpectContinue: JBoolean, contextPathSet: JBoolean)
final case class SbtBuildCacheHitMetadata_1_0(cacheKey: Array[Byte], originBuildInvocationId: String,
                                              originExecutionTimeMs: Long)

final case class SbtBuildCachePackStarted_1_0(taskId: Long, id: Long, cacheKey: Array[Byte])
final case class SbtBuildCacheUnpackStarted_1_0(taskId: Long, id: Long, cacheKey: Array[Byte], archiveSize: Long)
final case class SbtBuildCacheLocalLoadStarted_1_0(taskId: Long, id: Long, cacheKey: Array[Byte])
final case class SbtBuildCacheLocalStoreStarted_1_0(taskId: Long, id: Long, cacheKey: Array[Byte], archiveSize: Long)
final case class SbtBuildCacheRemoteLoadStarted_1_0(taskId: Long, id: Long, cacheKey: Array[Byte])
final case class SbtBuildCacheRemoteStoreStarted_1_0(taskId: Long, id: Long, cacheKey: Array[Byte], archiveSize: Long)

// In the finished events, failureId is set on failure and the result fields are null, or the reverse.
final case class SbtBuildCachePackFinished_1_0(id: Long, archiveSize: JLong, archiveEntryCount: JLong, failureId: JLong)
final case class SbtBuildCacheUnpackFinished_1_0(id: Long, archiveEntryCount: JLong, failureId: JLong)
final case class SbtBuildCacheLocalLoadFinished_1_0(id: Long, hit: JBoolean, archiveSize: JLong, failureId: JLong)
final case class SbtBuildCacheLocalStoreFinished_1_0(id: Long, stored: JBoolean, failureId: JLong)
final case class SbtBuildCacheRemoteLoadFinished_1_0(id: Long, hit: JBoolean, archiveSize: JLong, failureId: JLong,
                                                     key: String)
final case class SbtBuildCacheRemoteStoreFinished_1_0(id: Long, stored: JBoolean, failureId: JLong,
                                                      rejectedReason: SbtBuildCacheArtifactRejectedReason_1,
                                                      rejectedArchiveSize: JLong, key: String)

final class SbtBuildCacheArtifactRejectedReason_1 private (n: String, o: Int)
  extends SbtEnum[SbtBuildCacheArtifactRejectedReason_1](n, o)

object SbtBuildCacheArtifactRejectedReason_1 {
  val ARTIFACT_SIZE_TOO_LARGE = new SbtBuildCacheArtifactRejectedReason_1("ARTIFACT_SIZE_TOO_LARGE", 0)
}

final class SbtBuildCacheDisabledReasonCategory_1 private (n: String, o: Int)
  extends SbtEnum[SbtBuildCacheDisabledReasonCategory_1](n, o)

object SbtBuildCacheDisabledReasonCategory_1 {
  val BUILD_CACHE_DISABLED_BY_USER = new SbtBuildCacheDisabledReasonCategory_1("BUILD_CACHE_DISABLED_BY_USER", 0)
}

final class SbtBuildCacheRemoteAuthenticationType_1 private (n: String, o: Int)
  extends SbtEnum[SbtBuildCacheRemoteAuthenticationType_1](n, o)

object SbtBuildCacheRemoteAuthenticationType_1 {
  val NONE = new SbtBuildCacheRemoteAuthenticationType_1("NONE", 0)
  val USERNAME_AND_PASSWORD = new SbtBuildCacheRemoteAuthenticationType_1("USERNAME_AND_PASSWORD", 1)
  val ACCESS_KEY = new SbtBuildCacheRemoteAuthenticationType_1("ACCESS_KEY", 2)
}
