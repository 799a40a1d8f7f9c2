// Stand-in for the outside build-scan event model: exceptions, stack traces and frames, referring
// to each other by id, and the data event holding all of them.
package com.torronix.scan.eventmodel.sbt.exception

import java.lang.{Long => JLong}
import java.util.{List => JList, Map => JMap}

/** stackTrace is a stack trace id; causes are exception ids. */
final case class SbtException_1_0(className: String, message: String, stackTrace: Long, causes: JList[JLong])
/** stackFrames are stack frame ids. */
final case class SbtStackTrace_1_0(stackFrames: JList[JLong])
final case class SbtStackFrame_1_0(declaringClass: String, methodName: String, fileName: String, lineNumber: Int)
final case class SbtExceptionData_1_0(exceptions: JMap[JLong, _ <: SbtException_1_0],
                                      stackTraces: JMap[JLong, _ <: SbtStackTrace_1_0],
                                      stackFrames: JMap[JLong, _ <: SbtStackFrame_1_0])
