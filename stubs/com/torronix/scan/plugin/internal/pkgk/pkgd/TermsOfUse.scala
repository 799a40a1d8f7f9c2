// Stand-in for the outside terms-of-use base: settings (URL and agree value), the prompters, and
// the base that decides whether the terms are accepted, asks, and records the answer.
package com.torronix.scan.plugin.internal.pkgk.pkgd

import java.util
import java.util.Collections

/** The raw store of the configured values. */
class b {
  @volatile var url: String = _
  @volatile var agree: String = _
}

trait d {
  def a(url: String): Unit
  def b(agree: String): Unit
  def url: Option[String]
  def agree: Option[String]
}

class c(store: b) extends d {
  override def a(url: String): Unit = store.url = url
  override def b(agree: String): Unit = store.agree = agree
  override def url: Option[String] = Option(store.url)
  override def agree: Option[String] = Option(store.agree)
}

/** Asks a yes/no question. */
trait f {
  def b(question: String): Boolean
}

/** A prompter that cannot ask: always answers no. */
class a extends f {
  override def b(question: String): Boolean = false
}

abstract class e(settings: d) {
  @volatile private var answered = false

  def a(): String
  def b(): String
  /** The public server's host name. */
  def c(): String
  /** The terms-of-use URL that must be accepted. */
  def d(): String
  /** Why nothing is published when the terms are not accepted. */
  def e(): String
  /** Asks, if f(), and records the answer. */
  def g(): Unit
  /** Errors for a wrong agree value, and for a wrong URL. */
  protected def h(): util.List[String]
  protected def i(): util.List[String]

  /** Prompt only when nothing is configured and a console can answer. */
  protected def f(): Boolean = settings.agree.isEmpty && System.console() != null

  def j(): String = "yes"

  def n(): Unit = System.out.println()

  def a(message: String): util.List[String] = Collections.singletonList(message)

  /** Records an answer given at the prompt, which named the terms at d(). */
  def b(value: String): Unit = {
    answered = true
    settings.a(d())
    settings.b(value)
  }

  private def agreed: Boolean = settings.agree.exists(v => v.trim.equalsIgnoreCase("yes") || v.trim.equalsIgnoreCase("true"))

  def isAccepted: Boolean = agreed && settings.url.contains(d())

  /** What is wrong with configured (not prompted) values. */
  def configurationErrors: util.List[String] =
    if (answered || settings.agree.isEmpty) Collections.emptyList()
    else if (!agreed) h()
    else if (!settings.url.contains(d())) i()
    else Collections.emptyList()

  /** The gate before publishing to the public server: asks if needed, explains a refusal. */
  def requireAccepted(warn: String => Unit, say: String => Unit): Boolean = {
    g()
    isAccepted || {
      configurationErrors.forEach(m => warn(m))
      say(e())
      false
    }
  }
}
