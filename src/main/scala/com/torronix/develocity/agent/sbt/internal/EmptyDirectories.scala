/*
 * Directory source with no directories; asDirectories on it returns None.
 */
package com.torronix.develocity.agent.sbt.internal

case object EmptyDirectories extends DirectorySource
