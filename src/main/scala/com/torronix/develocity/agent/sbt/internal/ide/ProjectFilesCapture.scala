/*
 * Writes the absolute paths of build.sbt and of the .sbt and .scala files found in project/ into
 * ide/project-files.txt under the storage directory, one per line. It does so only when the
 * idea.managed system property is exactly "true" and the plugin's directories are SbtDirectories.
 * Any non-fatal error is logged and swallowed, so the build goes on.
 */
package com.torronix.develocity.agent.sbt.internal.ide

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import com.torronix.develocity.agent.sbt.internal.{PluginContext, SbtDirectories}
import com.torronix.develocity.agent.sbt.internal.settings.SystemProperties
import com.torronix.scan.plugin.internal.pkgg

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

/**
 * When an IDE manages the build (the idea.managed property), lists the build's definition files
 * (build.sbt and project sources) in the storage directory, where the IDE finds them.
 */
object ProjectFilesCapture {
  def capture(ctx: PluginContext, logger: pkgg.d, baseDir: Path): Unit =
    if (sys.props.get(SystemProperties.ideaManagedKey).contains("true")) ctx.getDirectories match {
      case dirs: SbtDirectories =>
        try {
          val projectDir = baseDir.resolve("project")
          // Files.list reads only the top level of project/, so files in project/project and
          // deeper are not listed.
          val inProject = if (Files.isDirectory(projectDir)) Files.list(projectDir).iterator.asScala.toList else Nil
          // build.sbt is added without checking that it exists; the isRegularFile filter drops it
          // when it is absent.
          val files = (baseDir.resolve("build.sbt") :: inProject)
            .filter(f => Files.isRegularFile(f) && (f.toString.endsWith(".sbt") || f.toString.endsWith(".scala")))
          val target = dirs.storageDir.resolve("ide").resolve("project-files.txt")
          Files.createDirectories(target.getParent)
          Files.write(target, files.map(_.toAbsolutePath.toString).asJava, StandardCharsets.UTF_8)
        } catch {
          case NonFatal(e) => logger.b("Could not list the project files for the IDE", e)
        }
      case _ =>
    }
}
