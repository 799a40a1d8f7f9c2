// Stand-in for the outside product metadata: the terms-of-use URL and the public server.
package com.torronix.scan.plugin.internal.meta

import java.net.{URI, URL}

import com.torronix.enterprise.version.buildagent.BuildAgentToolType

object b {
  def c(tool: BuildAgentToolType): String = "https://torronix.com/help/legal-terms-of-use"

  def d(tool: BuildAgentToolType): String = "scans.torronix.com"

  /** Used only when no server URL is configured and the terms were accepted. */
  val publicServer: URL = URI.create("https://" + d(BuildAgentToolType.SBT) + "/").toURL
}
