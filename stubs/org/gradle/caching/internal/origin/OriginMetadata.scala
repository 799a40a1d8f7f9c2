// Stand-in for the outside build-cache API: where a cache entry came from (its key, the build that
// stored it and how long the cached work took there).
package org.gradle.caching.internal.origin

import java.time.Duration

import org.gradle.internal.hash.HashCode

final case class OriginMetadata(getBuildCacheKey: HashCode, getBuildInvocationId: String, getExecutionTime: Duration)
