// Stand-in for the outside build-cache API: details and results of the six build-cache operations.
// Keys are hex hash strings, sizes are archive bytes.
package org.gradle.caching.internal.operations

object BuildCacheArchivePackBuildOperationType {
  final case class Details(getCacheKey: String)
  final case class Result(getArchiveSize: Long, getArchiveEntryCount: Long)
}

object BuildCacheArchiveUnpackBuildOperationType {
  final case class Details(getCacheKey: String, getArchiveSize: Long)
  final case class Result(getArchiveEntryCount: Long)
}

object BuildCacheLocalLoadBuildOperationType {
  final case class Details(getCacheKey: String)
  final case class Result(isHit: Boolean, getArchiveSize: Long)
}

object BuildCacheLocalStoreBuildOperationType {
  final case class Details(getCacheKey: String, getArchiveSize: Long)
  final case class Result(isStored: Boolean)
}

object BuildCacheRemoteLoadBuildOperationType {
  final case class Details(getCacheKey: String)
  final case class Result(isHit: Boolean, getArchiveSize: Long)
}

object BuildCacheRemoteStoreBuildOperationType {
  final case class Details(getCacheKey: String, getArchiveSize: Long)
  final case class Result(isStored: Boolean)
}
