// Stand-in: the hashable file reference under its short name.
package com.torronix.scan.plugin.internal.pkgb

package object pkgb {
  type b[T] = com.torronix.scan.plugin.internal.refs.hashable.HashableRef[T]
}
