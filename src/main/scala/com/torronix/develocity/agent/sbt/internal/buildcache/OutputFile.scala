/*
 * Immutable pair of a name string and a File, with case-class equality.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.io.File

case class OutputFile(name: String, file: File)
