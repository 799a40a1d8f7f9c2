// Stand-in for the outside custom build scan data: tag `i`, named value `j`, link `g`, their
// factory `h`, the sink `c` built by `d.a`, and the exclusion tracker `e`/`b` that warns about what
// was left out.
package com.torronix.scan.plugin.internal.pkgb.pkgf

import java.net.URI
import java.util.Locale

import com.torronix.scan.plugin.internal.{pkgd, pkgg}

import scala.collection.mutable
import scala.util.Try

final class i(val a: String)

final class j(val a: String, val b: String)

final class g(val a: String, val b: String)

object h {
  def a(tag: String): i = new i(tag)

  def a(name: String, value: String): j = new j(name, value)

  def b(label: String, url: String): g = new g(label, url)
}

trait c {
  def a(timestamp: pkgd.pkga.c, tag: i): Unit

  def a(timestamp: pkgd.pkga.c, value: j): Unit

  def a(timestamp: pkgd.pkga.c, link: g): Unit
}

trait e {
  /** Records one item that was left out, e.g. `tag 'x'`. */
  def exclude(item: String): Unit

  /** Warns about the items left out since the last call, then forgets them. */
  def a(): Unit
}

object e {
  /** How the warning joins the excluded items: after one prefix, comma-separated. */
  final class c private (name: String) {
    override def toString: String = name
  }

  object c {
    val JOIN_WITH_PREFIX = new c("JOIN_WITH_PREFIX")
  }
}

class b(warnings: pkgg.b, join: e.c) extends e {
  private val excluded = mutable.ArrayBuffer.empty[String]

  override def exclude(item: String): Unit = synchronized(excluded += item)

  override def a(): Unit = {
    val items = synchronized {
      val all = excluded.toList
      excluded.clear()
      all
    }
    if (items.nonEmpty) {
      warnings.b(items.mkString("Some custom build scan data was not captured (over " + d.MaxLength +
        " characters or a link that is not http, https or mailto): ", ", ", ""))
    }
  }
}

object d {
  /**
   * The exclusion rule: a tag, name, value or label longer than MaxLength characters (or null), or a
   * link whose URL is not an http, https or mailto URI, is left out and reported to the tracker.
   */
  val MaxLength = 1000

  def a(eventSink: pkgd.b, tracker: e, tagToEvent: i => AnyRef, valueToEvent: j => AnyRef, linkToEvent: g => AnyRef): c = new c {
    override def a(timestamp: pkgd.pkga.c, tag: i): Unit =
      emit(timestamp, "tag " + quote(tag.a), fits(tag.a), tagToEvent(tag))

    override def a(timestamp: pkgd.pkga.c, value: j): Unit =
      emit(timestamp, "value " + quote(value.a), fits(value.a) && fits(value.b), valueToEvent(value))

    override def a(timestamp: pkgd.pkga.c, link: g): Unit =
      emit(timestamp, "link " + quote(link.a), fits(link.a) && linkAllowed(link.b), linkToEvent(link))

    private def emit(timestamp: pkgd.pkga.c, item: => String, allowed: Boolean, event: => AnyRef): Unit =
      if (allowed) eventSink.emit(timestamp, event) else tracker.exclude(item)
  }

  private def quote(text: String): String =
    "'" + (if (text != null && text.length > 60) text.take(60) + "..." else text) + "'"

  private def fits(text: String): Boolean = text != null && text.length <= MaxLength

  private def linkAllowed(url: String): Boolean =
    Try(new URI(url).getScheme.toLowerCase(Locale.ROOT)).toOption.exists(Set("http", "https", "mailto"))
}
