// Stand-in for the outside agent storage: the agent's storage directory, chosen from default and
// build-specific locations.
package com.torronix.enterprise.agent.storage

import java.io.File

import com.torronix.enterprise.agent.kind.AgentKind

final class AgentStorage(val rootDir: File) extends AgentKind

/** A storage location that may be unset; merging keeps the later location where it is set. */
final class AgentStorageLocations private (private val root: Option[File]) {
  def build: AgentStorage = new AgentStorage(root.getOrElse(new File(sys.props("user.home"), ".develocity")))

  def scanDir: File = build.scanDir

  private def orElse(other: AgentStorageLocations): AgentStorageLocations = new AgentStorageLocations(root.orElse(other.root))
}

object AgentStorageLocations {
  def defaults(): AgentStorageLocations = new AgentStorageLocations(None)

  def forDirectory(directory: File): AgentStorageLocations = new AgentStorageLocations(Some(directory))

  def merge(base: AgentStorageLocations, overrides: AgentStorageLocations): AgentStorageLocations = overrides.orElse(base)
}
