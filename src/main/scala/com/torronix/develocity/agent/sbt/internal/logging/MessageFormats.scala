package com.torronix.develocity.agent.sbt.internal.logging

import sbt.internal.util.ConsoleAppender

/** Success in green, failure in red, where the console shows colors. */
object MessageFormats {
  def success(msg: String): String = colored(scala.Console.GREEN, msg)

  def failure(msg: String): String = colored(scala.Console.RED, msg)

  private def colored(color: String, msg: String): String =
    if (ConsoleAppender.formatEnabledInEnv) color + msg + scala.Console.RESET else msg
}
