// Stand-in: the other names under which callers reach the event sink and its reserved slots.
package com.torronix.scan.plugin.internal

package object pkgd {
  type b = events.EventSink
  type c[T] = events.EventHolder[T]
}
