/*
 * Builds sbt exception records from throwables, with id assignment and storage left to the
 * inherited base class, which is given an exception id store and a StackTraceFactory. The three
 * store-style methods all return idOf(t), and exceptionData returns allExceptions. The overrides
 * feed per-throwable details to the base: an empty map, a cause list holding at most the direct
 * cause, and the message. They also route record building to createException and
 * createExceptionData. ExceptionHasher in the companion hashes a record from its four stored
 * fields.
 */
package com.torronix.develocity.agent.sbt.internal.scan.exception

import java.util
import java.util.Collections.{emptyList, emptyMap, singletonList}

import com.torronix.scan.eventmodel.sbt.exception.{SbtExceptionData_1_0, SbtException_1_0, SbtStackFrame_1_0, SbtStackTrace_1_0}
import com.torronix.scan.plugin.internal.pkgb.pkga.a
import com.torronix.scan.plugin.internal.pkgf.{a => HashSpec, _}

class ExceptionFactory(exceptionIdStore: i[SbtException_1_0], stackTraceStore: StackTraceFactory)
  extends a[SbtException_1_0, SbtExceptionData_1_0, SbtStackTrace_1_0, SbtStackFrame_1_0] (exceptionIdStore, stackTraceStore) {

  /** Stores the throwable and its causes, giving the exception's id. */
  def store(t: Throwable): java.lang.Long = idOf(t)
  /**
   * Returns the same id as store, but typed as a Scala Long instead of java.lang.Long; register
   * below is another copy.
   */
  def storeException(t: Throwable): Long = idOf(t)
  def register(t: Throwable): Long = idOf(t)

  /** Everything stored, or null if nothing was. */
  def exceptionData: SbtExceptionData_1_0 = allExceptions

  // Metadata and class-level annotations are not part of the sbt exception model.
  def createException(className: String, message: String, stackTrace: Long, causes: util.List[java.lang.Long], metadata: util.Map[String, String], classLevelAnnotations: util.List[String]): SbtException_1_0 = {
    new SbtException_1_0(className, message, stackTrace, causes)
  }

  /**
   * Gives Collections.emptyMap for every throwable, so no per-throwable key-value entries come
   * from this class.
   */
  override def a(t: Throwable): util.Map[String, String] = {
    emptyMap[String, String]
  }

  /**
   * Lists only getCause, never suppressed exceptions. Example: for new RuntimeException(io), where
   * io has no cause, this gives [io]; for io itself it gives an empty list.
   */
  override def b(t: Throwable): util.List[_ <: Throwable] = {
    val cause = t.getCause
    if (cause == null) emptyList[Throwable] else singletonList(cause)
  }

  def createExceptionData(exceptions: util.Map[java.lang.Long, _ <: SbtException_1_0], stackTraces: util.Map[java.lang.Long, _ <: SbtStackTrace_1_0], stackFrames: util.Map[java.lang.Long, _ <: SbtStackFrame_1_0]): SbtExceptionData_1_0 = {
    new SbtExceptionData_1_0(exceptions, stackTraces, stackFrames)
  }

  /**
   * The message is passed on as is, so a throwable built without a message yields null here.
   */
  override def c(t: Throwable): String = {
    t.getMessage
  }

  /**
   * Forwards to createExceptionData, so changing that public method changes what the base builds.
   */
  override def b(exceptions: util.Map[java.lang.Long, _ <: SbtException_1_0], stackTraces: util.Map[java.lang.Long, _ <: SbtStackTrace_1_0], stackFrames: util.Map[java.lang.Long, _ <: SbtStackFrame_1_0]): SbtExceptionData_1_0 = {
    createExceptionData(exceptions, stackTraces, stackFrames)
  }

  /**
   * Forwards to createException, which drops metadata and class-level annotations before building
   * the record.
   */
  override def b(className: String, message: String, stackTrace: Long, causes: util.List[java.lang.Long], metadata: util.Map[String, String], classLevelAnnotations: util.List[String]): SbtException_1_0 = {
    createException(className, message, stackTrace, causes, metadata, classLevelAnnotations)
  }
}

object ExceptionFactory {

  /**
   * Passes className, message, stackTrace and causes to spec.a in this fixed order, so two records
   * with equal values in all four fields give the same input.
   */
  object ExceptionHasher extends e[SbtException_1_0] {
    override def hash(t: SbtException_1_0, spec: HashSpec): Unit = {
      spec.a(t.className)
      spec.a(t.message)
      spec.a(t.stackTrace)
      spec.a(t.causes)
    }
  }

}
