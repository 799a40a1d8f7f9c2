// Stand-in: the hash spec, hasher and id registry under their short names.
package com.torronix.scan.plugin.internal

package object pkgf {
  type a = ids.HashSpec
  type e[T] = ids.Hasher[T]
  type i[T] = ids.IdRegistry[T]
}
