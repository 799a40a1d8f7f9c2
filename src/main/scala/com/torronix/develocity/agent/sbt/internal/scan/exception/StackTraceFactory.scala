/*
 * Builds sbt stack-trace and stack-frame records. The inherited base is given a FileRefMapping and
 * the store returned by g.a over StackTraceHasher. Each b override forwards one of the base's
 * build steps to a public create method, so behaviour can be changed through those methods. The a
 * override returns the class name unchanged. Frame records keep the declaring class, method, file
 * name and line number only. StackTraceHasher hashes a trace from its frame list alone.
 */
package com.torronix.develocity.agent.sbt.internal.scan.exception

import java.lang.{Long => JLong}
import java.util
import java.util.{Map => JMap}

import com.torronix.develocity.agent.sbt.internal.service.FileRefMapping
import com.torronix.develocity.agent.sbt.internal.scan.exception.StackTraceFactory.StackTraceHasher
import com.torronix.scan.eventmodel.sbt.exception.{SbtStackFrame_1_0, SbtStackTrace_1_0}
import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0
import com.torronix.scan.plugin.internal.pkgb.pkgb.{b => Hashable}
import com.torronix.scan.plugin.internal.pkgb.pkge.b
import com.torronix.scan.plugin.internal.pkgf.{a => HashSpec, e, g}

class StackTraceFactory(fileRefFactory: FileRefMapping)
  extends b[SbtStackTrace_1_0, SbtStackFrame_1_0, SbtFileRef_1_0, StackTraceCollection](fileRefFactory, g.a[SbtStackTrace_1_0](StackTraceHasher)) {

  def createStackTrace(elements: util.List[JLong]): SbtStackTrace_1_0 = {
    new SbtStackTrace_1_0(elements)
  }

  /**
   * fileRef is accepted to match the base's signature but is not stored, so two frames that differ
   * only in fileRef give records with equal fields.
   */
  def createStackFrame(declaringClass: String, methodName: String, fileName: String, lineNumber: Int, fileRef: Hashable[SbtFileRef_1_0]): SbtStackFrame_1_0 = {
    new SbtStackFrame_1_0(declaringClass, methodName, fileName, lineNumber)
  }

  def createStackTraceMap(stackTraces: util.Map[JLong, _ <: SbtStackTrace_1_0], stackFrames: util.Map[JLong, _ <: SbtStackFrame_1_0]): StackTraceCollection = {
    new StackTraceCollection(stackTraces, stackFrames)
  }

  // Class names are recorded unchanged.
  override protected def a(file: Hashable[SbtFileRef_1_0], className: String): String = {
    className
  }

  /**
   * Forwards to createStackTraceMap, which wraps both maps in a StackTraceCollection as they are.
   */
  override def b(stackTraces: JMap[JLong, _ <: SbtStackTrace_1_0], stackFrames: JMap[JLong, _ <: SbtStackFrame_1_0]): StackTraceCollection = {
    createStackTraceMap(stackTraces, stackFrames)
  }

  override def b(declaringClass: String, methodName: String, fileName: String, lineNumber: Int, fileRef: Hashable[SbtFileRef_1_0]): SbtStackFrame_1_0 = {
    createStackFrame(declaringClass, methodName, fileName, lineNumber, fileRef)
  }

  override def b(elements: util.List[JLong]): SbtStackTrace_1_0 = {
    createStackTrace(elements)
  }
}

object StackTraceFactory {

  /**
   * Private, so only the constructor above uses it. Traces whose frame id lists are equal and in
   * the same order give identical hash input.
   */
  private object StackTraceHasher extends e[SbtStackTrace_1_0] {
    override def hash(t: SbtStackTrace_1_0, spec: HashSpec): Unit = {
      spec.a(t.stackFrames)
    }
  }

}
