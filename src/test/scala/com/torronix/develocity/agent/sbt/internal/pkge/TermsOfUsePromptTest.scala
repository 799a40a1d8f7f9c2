/*
 * Checks that the terms-of-use prompt accepts only an agreement of true at one exact URL, lists a
 * configuration error otherwise, and, when no terms are configured, publishes nothing and tells
 * the user what to answer. The output stub keeps every message passed to a or b, dropping b's
 * throwable.
 */
package com.torronix.develocity.agent.sbt.internal.pkge

import java.net.URL

import com.torronix.develocity.agent.sbt.api.configuration.{BuildScan, DevelocityConfiguration}
import com.torronix.scan.plugin.internal.pkgg
import com.torronix.scan.plugin.internal.pkgk.pkgd
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class TermsOfUsePromptTest {
  /**
   * The exact URL the prompt requires; any other URL is rejected even when agreed to.
   */
  private val termsUrl = new URL("https://torronix.com/help/legal-terms-of-use")
  private val said = collection.mutable.ListBuffer.empty[String]
  private val output = new pkgg.d {
    override def a(message: String): Unit = said += message
    override def b(message: String, failure: Throwable): Unit = said += message
  }

  private def prompt(terms: Option[(URL, Boolean)]) =
    // The configuration differs from the defaults only in termsOfUse.
    TermsOfUsePromptFactory.create(DevelocityConfiguration(buildScan = BuildScan(termsOfUse = terms)), output, new pkgd.a)

  @Test def termsAreAcceptedOnlyWhenAgreedToAtTheirUrl(): Unit = {
    assertTrue(prompt(Some((termsUrl, true))).isAccepted)
    val notAgreed = prompt(Some((termsUrl, false)))
    assertFalse(notAgreed.isAccepted)
    // Each unmet condition yields its own message: agreeing false at the right URL gives only the
    // agree error.
    assertEquals(List("The agree value must be set to true."), notAgreed.configurationErrors.asScala)
    val otherUrl = prompt(Some((new URL("https://example.com/terms"), true)))
    assertFalse(otherUrl.isAccepted)
    assertEquals(List("The url value must be set exactly to https://torronix.com/help/legal-terms-of-use"), otherUrl.configurationErrors.asScala)
  }

  @Test def withoutTermsNothingIsPublishedAndTheUserIsTold(): Unit = {
    // Both callbacks append to said, so the explanation is found whichever one the prompt uses.
    assertFalse(prompt(None).requireAccepted(said += _, said += _))
    assertTrue(said.mkString, said.exists(_.startsWith("You must answer 'yes' to publish a Build Scan")))
  }
}
