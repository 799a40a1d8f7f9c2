/*
 * Adds an oct interpolator that parses the built string as base 8: oct"755" gives 493.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

object Interpolators {

  private[buildcache] implicit class OctalInterpolator(val stringContext: StringContext) extends AnyVal {
    /**
     * Text that is not a valid octal number throws NumberFormatException.
     */
    def oct(args: Any*): Int = Integer.parseInt(stringContext.s(args: _*), 8)
  }

}
