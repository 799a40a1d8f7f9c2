package sbt.internal.util

import com.torronix.scan.plugin.internal.pkgk.pkgd.f

/** Asks a yes/no question on sbt's console; anything but "yes" is no. */
object i extends f {
  override def b(question: String): Boolean =
    SimpleReader.readLine(question).exists(_.trim.equalsIgnoreCase("yes"))
}
