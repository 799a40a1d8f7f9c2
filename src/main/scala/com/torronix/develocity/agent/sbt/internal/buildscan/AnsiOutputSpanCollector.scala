/*
 * Turns ANSI tokens into lines of output spans: NewLine closes a line, most other tokens feed a
 * per-line AnsiOutputParser, and CursorUp followed by CursorBackward discards completed lines that
 * are being redrawn.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import net.rubygrapefruit.ansi.Visitor
import net.rubygrapefruit.ansi.token.{CursorBackward, CursorUp, NewLine, Token}
import com.torronix.scan.eventmodel.sbt.output.SbtOutputSpan_1_0
import com.torronix.develocity.agent.sbt.internal.service.AnsiOutputParser

import scala.collection.mutable.ListBuffer

class AnsiOutputSpanCollector extends Visitor {

  private var spanBuilder = new AnsiOutputParser
  private var completedLines = ListBuffer.empty[List[SbtOutputSpan_1_0]]
  private var pendingRewind: Integer = 0

  override def visit(token: Token): Unit = token match {
    case _: NewLine =>
      flushLine()
    case t: CursorUp =>
      pendingRewind += t.getCount
    // CursorUp counts add up until a CursorBackward arrives; for example, CursorUp(2) then
    // CursorBackward with 5 completed lines keeps 3. With no pending count, CursorBackward goes to
    // the parser instead.
    case _: CursorBackward if pendingRewind > 0 =>
      completedLines = completedLines.dropRight(pendingRewind)
      pendingRewind = 0
    case _ =>
      spanBuilder.visit(token)
  }

  def finishLines(): List[List[SbtOutputSpan_1_0]] = {
    if (spanBuilder.toSpans.nonEmpty) {
      flushLine() // Flush any incomplete line
    }
    completedLines.toList
  }

  private def flushLine(): Unit = {
    completedLines += spanBuilder.toSpans
    spanBuilder = new AnsiOutputParser
  }
}
