/*
 * Narrows any directory source to SbtDirectories, and yields None for every other kind.
 */
package com.torronix.develocity.agent.sbt.internal

trait DirectorySource {
  def asDirectories: Option[SbtDirectories] = this match {
    case d: SbtDirectories => Some(d)
    case _ => None
  }
}
