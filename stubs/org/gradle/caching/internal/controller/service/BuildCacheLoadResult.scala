// Stand-in for the outside build-cache API: the result of a cache hit.
package org.gradle.caching.internal.controller.service

import org.gradle.caching.internal.origin.OriginMetadata

final case class BuildCacheLoadResult(getOriginMetadata: OriginMetadata)
