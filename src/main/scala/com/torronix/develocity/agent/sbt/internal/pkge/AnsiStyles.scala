/*
 * Names ANSI styles, adding a bright- prefix to bright colors.
 */
package com.torronix.develocity.agent.sbt.internal.pkge

import net.rubygrapefruit.ansi.TextColor

object AnsiStyles {

  val boldStyle = "bold"

  def colorName(color: TextColor): String =
    if (color.isBright) s"bright-${color.getName}"
    else color.getName

}
