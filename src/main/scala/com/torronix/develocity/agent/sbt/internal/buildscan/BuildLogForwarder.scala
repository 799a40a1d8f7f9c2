/*
 * Forwards sbt log messages to the event sink as styled-text events, splitting ANSI-coloured text
 * into spans line by line. handle picks the parsing path by the logging thread: text from the
 * progress-bar thread goes through AnsiOutputSpanCollector as a whole, and other text is split on
 * line breaks and each line goes through AnsiOutputParser. emitLines then ties each line to the
 * known task that logged it, if there is one, and emits one SbtOutputStyledText_1_1 per line with
 * the message timestamp. The progressLine flag carries state from one call to the next, so calls
 * must arrive in log order.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import java.nio.charset.StandardCharsets

import com.torronix.scan.plugin.internal.events.EventSink
import net.rubygrapefruit.ansi.AnsiParser
import com.torronix.develocity.agent.sbt.internal.listeners.LogMessage
import com.torronix.develocity.agent.sbt.internal.listeners.WorkerActor.Info
import com.torronix.scan.eventmodel.sbt.output.{SbtOutputOwnerRefType_1, SbtOutputOwnerRef_1_0, SbtOutputSpan_1_0, SbtOutputStyledText_1_1}
import com.torronix.scan.plugin.internal.events.time.Timestamp
import com.torronix.develocity.agent.sbt.internal.buildscan.LogForwarderFactory._
import com.torronix.develocity.agent.sbt.internal.model.ScopedKeyResolver
import com.torronix.develocity.agent.sbt.internal.service.AnsiOutputParser
import sbt.Task

import scala.collection.JavaConverters._

class BuildLogForwarder(eventSink: EventSink, uniqueProjectRefs: ScopedKeyResolver) extends LogHandler {

  /**
   * One AnsiParser is shared, but each parse call builds a new parser and sink from it, so no ANSI
   * state carries over between messages.
   */
  private val ansiParser: AnsiParser = new AnsiParser()
  /**
   * Holds whether the previous message came from the progress-bar thread; it sets the empty-line
   * filtering for the next non-progress message.
   */
  private var progressLine: Boolean = false

  def handle(info: Info, event: LogMessage): Unit = {
    val pline = info.thread.getName == progressBarThread
    if (pline) {
      emitLines(info.timestamp, event.maybeTask, parseText(event.text))
    } else {
      // Empty lines are dropped only right after a progress-bar message: after one, "a\n\nb" emits
      // the lines for "a" and "b"; otherwise the empty middle line is emitted too.
      emitLines(info.timestamp, event.maybeTask, parseLines(event.text, filterEmpty = progressLine))
    }
    // Updated after emitting, so the current message is filtered by the previous message's origin.
    progressLine = pline
  }

  private def emitLines(timestamp: Timestamp, maybeTask: Option[Task[_]], lines: List[List[SbtOutputSpan_1_0]]): Unit = {
    // ownerRef stays null when the message has no task or the task has no ID in getTaskIds.
    if (lines.nonEmpty) {
      // owner of the output: the known task that logged it, if any
      val ownerRef = maybeTask
        .map(task => uniqueProjectRefs.getResolver.taskRefOf(task))
        .filter(isKnownTask)
        .map(taskIdOf)
        .map(ownerRefFor)
        .orNull

      val styledLines: List[SbtOutputStyledText_1_1] = lines.map(toStyledText(ownerRef))
      styledLines.foreach(sendStyledText(timestamp))
    }
  }

  private def isKnownTask(t: ScopedKeyResolver#TaskRef): Boolean = uniqueProjectRefs.getTaskIds.contains(t)

  private def taskIdOf(t: ScopedKeyResolver#TaskRef): Long = uniqueProjectRefs.getTaskIds.idOf(t)

  private def ownerRefFor(taskId: Long) = new SbtOutputOwnerRef_1_0(SbtOutputOwnerRefType_1.TASK, taskId)

  private def toStyledText(owner: SbtOutputOwnerRef_1_0)(spans: List[SbtOutputSpan_1_0]): SbtOutputStyledText_1_1 = {
    // An empty span list becomes null, so a blank line is still emitted as an event, with no
    // spans.
    new SbtOutputStyledText_1_1(if (spans.nonEmpty) spans.asJava else null, owner)
  }

  private def sendStyledText(timestamp: Timestamp)(styled: SbtOutputStyledText_1_1): Unit = {
    eventSink.emit(timestamp, styled)
  }

  private def parseText(text: String): List[List[SbtOutputSpan_1_0]] = {
    try {
      val collector = new AnsiOutputSpanCollector()
      ansiParser.newParser(StandardCharsets.UTF_8.displayName, collector).write(text.getBytes(StandardCharsets.UTF_8))
      // finishLines may return several lines for a single progress-bar write.
      collector.finishLines()
    } catch {
      case e: java.io.IOException =>
        throw new RuntimeException("Cannot parse console log line.", e)
    }
  }

  private def parseLine(line: String): List[SbtOutputSpan_1_0] = {
    try {
      val parser = new AnsiOutputParser()

      ansiParser.newParser(StandardCharsets.UTF_8.displayName, parser)
        .write(line.getBytes(StandardCharsets.UTF_8))

      parser.toSpans
    } catch {
      case e: java.io.IOException =>
        throw new RuntimeException("Cannot parse console log line.", e)
    }
  }

  private def parseLines(text: String, filterEmpty: Boolean): List[List[SbtOutputSpan_1_0]] =
    // Regex.split drops trailing empty strings, so "a\n" yields only "a", and no empty last line
    // is emitted.
    lineBreakPattern.split(text).toList
      .map(parseLine)
      .filter(l => passesFilter(filterEmpty)(l))

  private def passesFilter(filterEmpty: Boolean)(l: List[SbtOutputSpan_1_0]) =
    !filterEmpty || l.nonEmpty

}
