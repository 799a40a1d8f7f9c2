/*
 * Visits ANSI tokens and turns styled text into a list of output spans, each holding its text and
 * the style names active when it appeared. Bold and foreground color tokens update the current
 * attributes. Each non-empty text token is captured and flushed as its own span straight away, and
 * toSpans returns all spans collected so far, in token order.
 */
package com.torronix.develocity.agent.sbt.internal.service

import net.rubygrapefruit.ansi.TextAttributes
import net.rubygrapefruit.ansi.token.{BoldOff, BoldOn, ForegroundColor, Text, Token}
import net.rubygrapefruit.ansi.Visitor
import com.torronix.scan.eventmodel.sbt.output.SbtOutputSpan_1_0

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import com.torronix.develocity.agent.sbt.internal.pkge.AnsiStyles

private[internal] class AnsiOutputParser() extends Visitor {

  import AnsiStyles._

  private var attributes: TextAttributes = TextAttributes.NORMAL
  private var pendingLabel: Option[String] = None
  private var pendingTexts: mutable.ListBuffer[String] = mutable.ListBuffer.empty

  private val spans: mutable.ListBuffer[SbtOutputSpan_1_0] = mutable.ListBuffer.empty

  override def visit(token: Token): Unit =
    token match {
      case text: Text =>
        appendText(text.getText)
        flushSpan()
      // The guards skip redundant style tokens, such as BoldOn while already bold, so these
      // neither flush nor change state.
      case _: BoldOn if !attributes.isBold =>
        flushSpan()
        attributes = attributes.boldOn()
      case _: BoldOff if attributes.isBold =>
        flushSpan()
        attributes = attributes.boldOff()
      case color: ForegroundColor if (attributes.getColor != color.getColor) =>
        flushSpan()
        attributes = attributes.color(color.getColor)
      case _ =>
    }

  private def appendText(text: String): Unit = {
    if (!text.isEmpty) {
      pendingLabel = Some(text)
      if (attributes.isBold) pendingTexts += boldStyle
      if (!attributes.getColor.isDefault) pendingTexts += colorName(attributes.getColor)
    }
  }

  private def flushSpan(): Unit = {
    for (text <- pendingLabel) {
      // A span with no active style gets null rather than an empty list for its styles.
      spans += new SbtOutputSpan_1_0(text, if (pendingTexts.nonEmpty) pendingTexts.asJava else null)
      pendingLabel = None
    }
    pendingTexts = mutable.ListBuffer.empty
  }

  def toSpans: List[SbtOutputSpan_1_0] =
    spans.toList

}
