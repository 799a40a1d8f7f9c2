package com.torronix.develocity.agent.sbt.e2e

import java.io.File
import java.nio.file.{Files, Path, Paths, StandardCopyOption}
import java.util.concurrent.TimeUnit

import com.torronix.stubs.server.ServerStandIn

import scala.collection.JavaConverters._
import scala.io.Source

/**
 * Runs real sbt on a copy of the example build against the server stand-in. The plugin is taken
 * from a repository laid out with the jar and pom that `package` built.
 */
object SbtRun {
  private val target = Paths.get("target").toAbsolutePath
  private val work = target.resolve("e2e")

  /** The built plugin in Maven layout; sbt's Maven local repository points here. */
  private lazy val pluginRepo: Path = {
    val version = sys.props("plugin.version")
    val dir = work.resolve(s"repo/com/torronix/sbt-develocity_2.12_1.0/$version")
    Files.createDirectories(dir)
    Files.copy(Paths.get(sys.props("plugin.jar")), dir.resolve(s"sbt-develocity_2.12_1.0-$version.jar"), StandardCopyOption.REPLACE_EXISTING)
    Files.copy(Paths.get("pom.xml"), dir.resolve(s"sbt-develocity_2.12_1.0-$version.pom"), StandardCopyOption.REPLACE_EXISTING)
    work.resolve("repo")
  }

  final case class Result(exitCode: Int, output: String)

  def server(credentials: Option[(String, String)] = None, accessKey: Option[String] = None): ServerStandIn.Running =
    ServerStandIn.start(0, Files.createTempDirectory(workDir, "server").toFile, credentials, accessKey)

  private def workDir: Path = Files.createDirectories(work.resolve("runs"))

  /** A fresh copy of example/. */
  def copyOfExample(): File = {
    val dir = Files.createTempDirectory(workDir, "example")
    val source = Paths.get("example")
    Files.walk(source).iterator.asScala.filterNot(p => source.relativize(p).toString.contains("target")).foreach { p =>
      val to = dir.resolve(source.relativize(p).toString)
      if (Files.isDirectory(p)) Files.createDirectories(to) else Files.copy(p, to)
    }
    dir.toFile
  }

  def apply(build: File, server: ServerStandIn.Running, args: String*): Result = run(build, server, None, args)

  /** Interrupts sbt (Ctrl-C) once its output shows the marker the given number of times. */
  def interrupted(build: File, server: ServerStandIn.Running, marker: String, times: Int, args: String*): Result =
    run(build, server, None, args, Some((marker, times)))

  /** A property giving the plugin a storage directory of its own, so that runs share no scan data. */
  def ownStorage(): String = "-Ddevelocity.storage.directory=" + Files.createTempDirectory(workDir, "storage")

  /** Runs sbt's shell, typing the given lines at its prompt. */
  def shell(build: File, server: ServerStandIn.Running, lines: Seq[String], args: String*): Result =
    run(build, server, Some(lines.mkString("", "\n", "\n")), args)

  private def run(build: File, server: ServerStandIn.Running, input: Option[String], args: Seq[String],
                  interruptAt: Option[(String, Int)] = None): Result = {
    val (props, commands) = args.partition(_.startsWith("-D"))
    val command = Seq("java",
      "-Dsbt.repository.config=" + Paths.get("bin/repositories").toAbsolutePath,
      "-Dsbt.boot.directory=" + work.resolve("boot"),
      "-Dsbt.global.base=" + work.resolve("global"),
      "-Dsbt.ivy.home=" + work.resolve("ivy"),
      "-Dmaven.repo.local=" + pluginRepo,
      "-Dplugin.version=" + sys.props("plugin.version"),
      "-Dsbt.log.noformat=true",
      "-Dexample.server.url=" + server.url) ++ props ++ Seq("-jar", sys.props("sbt.launcher")) ++ commands
    val log = Files.createTempFile(workDir, "sbt", ".log").toFile
    val in = Files.createTempFile(workDir, "sbt", ".in")
    Files.write(in, input.getOrElse("").getBytes("UTF-8"))
    val process = new ProcessBuilder(command: _*).directory(build).redirectErrorStream(true).redirectOutput(log)
      .redirectInput(in.toFile).start()
    interruptAt.foreach { case (marker, times) =>
      while (process.isAlive && marker.r.findAllIn(read(log)).size < times) Thread.sleep(200)
      Thread.sleep(2000)
      new ProcessBuilder("kill", "-INT", process.pid.toString).start().waitFor()
    }
    if (!process.waitFor(10, TimeUnit.MINUTES)) process.destroyForcibly()
    Result(process.waitFor(), read(log))
  }

  private def read(file: File): String = {
    val source = Source.fromFile(file, "UTF-8")
    try source.mkString finally source.close()
  }

  /** The links printed for published scans. */
  def scanLinks(server: ServerStandIn.Running, output: String): Seq[String] =
    (java.util.regex.Pattern.quote(server.url) + "/s/[0-9a-f]+").r.findAllIn(output).toList

  def fetch(link: String): String = {
    val source = Source.fromURL(link, "UTF-8")
    try source.mkString finally source.close()
  }
}
