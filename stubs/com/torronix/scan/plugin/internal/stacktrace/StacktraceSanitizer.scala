// Stand-in for the outside stack-trace sanitizer: renders a failure for a log.
package com.torronix.scan.plugin.internal.stacktrace

trait StacktraceSanitizer {
  def sanitize(failure: Throwable): String
}
