/*
 * Checks how SystemProperties reads settings from a property map: flag values and the precedence
 * of new names over deprecated ones, which deprecated names are reported as missing their
 * replacement, and how tag, link, value, project, cache retention and remote cache properties are
 * applied over a configuration.
 */
package com.torronix.develocity.agent.sbt.internal.settings

import java.net.URL
import java.time.Duration

import com.torronix.develocity.agent.sbt.api.configuration.{DevelocityConfiguration, ProjectId, RemoteBuildCache}
import org.junit.Assert._
import org.junit.Test

class SystemPropertiesTest {

  @Test def flagsAndDeprecatedNames(): Unit = {
    val setting = SystemProperties.uploadInBackground
    // An empty value reads as true and "no" as false.
    assertEquals(Some(true), setting.read(Map("develocity.scan.uploadInBackground" -> "")))
    assertEquals(Some(false), setting.read(Map("develocity.scan.uploadInBackground" -> "no")))
    // the new name wins over the deprecated one
    assertEquals(Some(true), setting.read(Map("develocity.scan.uploadInBackground" -> "TRUE", "gradle.scan.uploadInBackground" -> "false")))
    assertEquals(Some(false), setting.read(Map("gradle.scan.uploadInBackground" -> "false")))
    // A deprecated name is reported, paired with its new name, only when the new name is absent.
    assertEquals(Seq("gradle.scan.uploadInBackground" -> "develocity.scan.uploadInBackground"),
      SystemProperties.missingTagsIn(Map("gradle.scan.uploadInBackground" -> "false")))
    assertEquals(Nil, SystemProperties.missingTagsIn(Map("gradle.scan.uploadInBackground" -> "x", "develocity.scan.uploadInBackground" -> "y")))
  }

  @Test def propertiesOverrideTheConfiguration(): Unit = {
    // Tag, link and value names come from the text after "scan.tag.", "scan.link." and
    // "scan.value."; a tag's value is ignored, a link's value is parsed as a URL, and the
    // retention is an ISO-8601 duration, P3D being three days.
    val config = SystemProperties.applyTo(DevelocityConfiguration.default, Map(
      "scan.tag.nightly" -> "", "scan.link.CI" -> "http://ci.local/1", "scan.value.Branch" -> "main",
      "develocity.projectId" -> "shop", "develocity.cache.local.cleanup.retention" -> "P3D",
      "develocity.cache.remote.enabled" -> "true", "develocity.cache.remote.username" -> "u", "develocity.cache.remote.password" -> "p"))
    assertEquals(Set("nightly"), config.buildScan.tags)
    assertEquals(Map("CI" -> new URL("http://ci.local/1")), config.buildScan.links)
    assertEquals(Map("Branch" -> "main"), config.buildScan.values)
    assertEquals(ProjectId.NamedProject("shop"), config.projectId)
    assertEquals(Duration.ofDays(3), config.buildCache.local.cleanup.retention)
    assertTrue(config.buildCache.remote.enabled)
    // Username and password are combined into a single credentials value.
    assertEquals(Some(RemoteBuildCache.UsernameAndPassword("u", "p")), config.buildCache.remote.server.usernameAndPassword)
    // a username without a password sets no credentials
    assertEquals(None, SystemProperties.applyTo(DevelocityConfiguration.default, Map("develocity.cache.remote.username" -> "u"))
      .buildCache.remote.server.usernameAndPassword)
  }
}
