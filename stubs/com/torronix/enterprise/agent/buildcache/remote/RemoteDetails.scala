// Stand-in for the outside remote build-cache client: details of its progress events for a load and
// a store (the entry key, a store failure, a store refused as too large).
package com.torronix.enterprise.agent.buildcache.remote

final case class RemoteKey(value: String)

final case class RemoteLoadDetails(result: RemoteLoadDetails.Result)

object RemoteLoadDetails {
  final case class Result(key: RemoteKey)
}

/** `failure` is always set; its `cause` is null when the store did not fail. `tooLarge` may be null. */
final case class RemoteStoreDetails(failure: RemoteStoreDetails.Failure, tooLarge: TooLargeArtifact)

object RemoteStoreDetails {
  final case class Failure(cause: RuntimeException, key: RemoteKey)
}

final case class TooLargeArtifact(size: java.lang.Long)
