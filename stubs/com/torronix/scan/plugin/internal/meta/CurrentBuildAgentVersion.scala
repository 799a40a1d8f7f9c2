// Stand-in for the outside agent version lookup: the version in the plugin jar's manifest.
package com.torronix.scan.plugin.internal.meta

import com.torronix.enterprise.version.buildagent.BuildAgentVersion

object CurrentBuildAgentVersion {
  private lazy val version: BuildAgentVersion =
    BuildAgentVersion.parse(Option(getClass.getPackage.getImplementationVersion).getOrElse("0.0.0"))

  def get(): BuildAgentVersion = version
}
