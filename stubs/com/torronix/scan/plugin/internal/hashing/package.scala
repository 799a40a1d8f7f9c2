// Stand-in: the hash spec under the hashing names.
package com.torronix.scan.plugin.internal

package object hashing {
  type HashingSpec = ids.HashSpec
  type Spec = ids.HashSpec
}
