package com.torronix.develocity.agent.sbt.internal

import java.nio.charset.StandardCharsets.UTF_8

import com.torronix.develocity.agent.sbt.api.configuration.Obfuscation
import com.torronix.develocity.agent.sbt.internal.buildscan.AnsiOutputSpanCollector
import com.torronix.develocity.agent.sbt.internal.listeners.{BasicActor, BuildReloaded, SbtMessage, SbtMessageBus}
import com.torronix.develocity.agent.sbt.internal.resourceusage.ProcessMapper
import com.torronix.scan.eventmodel.sbt.resourceusage.SbtProcessType_1
import com.torronix.scan.plugin.internal.resourceusage.encoding.{EncodedProcess, ProcessKind}
import net.rubygrapefruit.ansi.AnsiParser
import org.junit.Assert._
import org.junit.Test
import sbt._
import sbt.util.Logger

class CaptureRulesTest {

  /**
   * The config key named test is shown as Test and the Zero task and extra axes are left out;
   * Scope.Global is shown as Global.
   */
  @Test def scopesAreNamedByProjectAndAxes(): Unit = {
    val project = ProjectRef(file("/build"), "core")
    assertEquals("core / Test", TaskScopeNames.scopeDisplayName(Scope(Select(project), Select(ConfigKey("test")), Zero, Zero)))
    assertEquals("Global", TaskScopeNames.scopeDisplayName(Scope.Global))
  }

  /**
   * Feeds the UTF-8 bytes through AnsiParser into the collector and turns each finished line into
   * (text, styles) pairs; an unstyled span has null styles, not an empty list.
   */
  private def lines(text: String) = {
    val collector = new AnsiOutputSpanCollector
    new AnsiParser().newParser(UTF_8.name, collector).write(text.getBytes(UTF_8))
    collector.finishLines().map(_.map(span => (span.text, span.styles)))
  }

  @Test def consoleTextBecomesStyledLinesAndRewindsDropLines(): Unit = {
    // Text before the escape is one span and the bold text another; the reset and newline end the
    // line.
    assertEquals(List(List(("plain ", null), ("bold", java.util.Arrays.asList("bold")))), lines("plain \u001b[1mbold\u001b[0m\n"))
    // the progress bar moves up two lines and back, which drops the two lines it had written
    assertEquals(List(List(("kept", null))), lines("kept\nbar 1\nbar 2\n\u001b[2A\u001b[1D"))
  }

  /**
   * For an OTHER process both name and parent name go through externalProcessName, here always
   * 'hidden'; the SELF process keeps its name and its null parent stays null.
   */
  @Test def onlyOtherProcessesAreObfuscated(): Unit = {
    val obfuscation = Obfuscation(externalProcessName = _ => "hidden")
    val other = ProcessMapper.toSbtProcess(new EncodedProcess(1, "secret", "parent", ProcessKind.OTHER), obfuscation)
    assertEquals(("hidden", "hidden", SbtProcessType_1.OTHER), (other.name, other.parentName, other.processType))
    val self = ProcessMapper.toSbtProcess(new EncodedProcess(2, "java", null, ProcessKind.SELF), obfuscation)
    assertEquals(("java", null), (self.name, self.parentName))
  }

  /**
   * The first actor throws on every message, yet the others still receive. second unsubscribes
   * third on its first message before third gets it, so third records nothing; the second publish
   * shows both effects persist.
   */
  @Test def theBusDeliversToEveryActorUntilUnsubscribed(): Unit = {
    val bus = new SbtMessageBus(Logger.Null)
    val received = collection.mutable.ListBuffer.empty[String]
    bus.subscribe(new BasicActor[SbtMessage] { def receive(msg: SbtMessage): Unit = throw new IllegalStateException("failing actor") })
    // lazy lets second's receive refer to third's subscription handle before third is defined.
    lazy val second: AnyRef = bus.subscribe(new BasicActor[SbtMessage] { def receive(msg: SbtMessage): Unit = { received += "second"; bus.unsubscribe(third) } })
    lazy val third: AnyRef = bus.subscribe(new BasicActor[SbtMessage] { def receive(msg: SbtMessage): Unit = received += "third" })
    // Forces both lazy vals so second is subscribed before third.
    second; third
    bus.publish(BuildReloaded())
    bus.publish(BuildReloaded())
    assertEquals(List("second", "second"), received.toList)
  }
}
