/*
 * Adapts e to sbt for the terms-of-use check. Two members throw as unsupported, and g asks on the
 * command line when prompting is needed, then records and logs the answer.
 */
package com.torronix.develocity.agent.sbt.internal.pkge

import com.torronix.develocity.agent.sbt.internal.settings.SystemProperties
import com.torronix.enterprise.version.buildagent.a.SBT
import com.torronix.scan.plugin.internal.meta
import com.torronix.scan.plugin.internal.pkgg
import com.torronix.scan.plugin.internal.pkgk.pkgd.{d, e, f}

import java.util
import scala.sys.BooleanProp

class TermsOfUsePrompt(settings: d, logger: pkgg.d, prompter: f) extends e(settings) {

  override def a(): String = TermsOfUsePromptFactory.unsupported

  override def b(): String = TermsOfUsePromptFactory.unsupported

  override def c(): String = meta.b.d(SBT)

  override def d(): String = meta.b.c(SBT)

  override def e(): String = {
    "You must answer 'yes' to publish a Build Scan when prompted on the command line or accept the Gradle Terms of Use in your 'build.sbt' configuration file."
  }

  /**
   * Setting the termsOfUseAccepted system property to true skips prompting, even when the
   * inherited condition holds.
   */
  override protected def f(): Boolean = super.f() && !BooleanProp.valueIsTrue(SystemProperties.termsOfUseAccepted)

  /**
   * A yes answer passes j() to b, and any other answer passes the literal "no". Either way the
   * outcome is logged.
   */
  override def g(): Unit = {
    if (f()) {
      val accepted = prompter.b("Publishing a Build Scan to scans.torronix.com requires accepting the Gradle Terms of Use defined at https://torronix.com/help/legal-terms-of-use. Do you accept these terms? (yes/no): ")
      n()
      a("https://torronix.com/help/legal-terms-of-use")
      if (accepted) {
        b(j())
        logger.a("Gradle Terms of Use accepted.")
      } else {
        b("no")
        logger.a("Gradle Terms of Use not accepted.")
      }
    }
  }

  override protected def h(): util.List[String] = a("The agree value must be set to true.")

  override protected def i(): util.List[String] = a("The url value must be set exactly to https://torronix.com/help/legal-terms-of-use")

}
