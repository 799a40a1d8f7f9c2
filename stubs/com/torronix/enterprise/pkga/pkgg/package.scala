// Stand-in: the empty-start holder is the same holder type.
package com.torronix.enterprise.pkga

package object pkgg {
  type b[T] = c[T]
}
