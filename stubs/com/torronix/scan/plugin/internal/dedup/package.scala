// Stand-in: the id registry, hash spec and hashable value under the dedup names.
package com.torronix.scan.plugin.internal

package object dedup {
  type DedupSpec = ids.HashSpec
  type DedupStore[T] = ids.IdRegistry[T]
}
