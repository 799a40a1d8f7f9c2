/*
 * Pairs a stack-trace map and a stack-frame map, both keyed by Long ids, and hands both unchanged
 * to the base class a without adding members.
 */
package com.torronix.develocity.agent.sbt.internal.scan.exception

import java.lang.{Long => JLong}
import java.util.{Map => JMap}

import com.torronix.scan.eventmodel.sbt.exception.{SbtStackFrame_1_0, SbtStackTrace_1_0}
import com.torronix.scan.plugin.internal.pkgb.pkge._

class StackTraceCollection(stackTraces: JMap[JLong, _ <: SbtStackTrace_1_0], stackFrames: JMap[JLong, _ <: SbtStackFrame_1_0])
  extends a[SbtStackTrace_1_0, SbtStackFrame_1_0](stackTraces, stackFrames)
