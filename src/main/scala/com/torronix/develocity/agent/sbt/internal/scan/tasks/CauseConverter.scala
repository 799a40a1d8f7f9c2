package com.torronix.develocity.agent.sbt.internal.scan.tasks

import java.util

import scala.collection.JavaConverters._

object CauseConverter {

  // An empty cause list is reported as null.
  def toJavaList(causes: Seq[Long]): util.List[java.lang.Long] = {
    // For example, Seq(3, 7) becomes a Java list of boxed Longs [3, 7].
    if (causes.isEmpty) null else causes.map(Long.box(_)).toList.asJava
  }

}
