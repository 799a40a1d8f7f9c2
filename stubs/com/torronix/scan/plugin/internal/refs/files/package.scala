// Stand-in: the hashable file reference under its holder name.
package com.torronix.scan.plugin.internal.refs

package object files {
  type FileRefHolder[T] = hashable.HashableRef[T]
}
