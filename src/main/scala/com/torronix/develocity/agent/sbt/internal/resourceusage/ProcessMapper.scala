package com.torronix.develocity.agent.sbt.internal.resourceusage

import com.torronix.develocity.agent.sbt.api.configuration.Obfuscation
import com.torronix.scan.eventmodel.sbt.resourceusage.{SbtProcessType_1, SbtProcess_1_0}
import com.torronix.scan.plugin.internal.resourceusage.encoding.{EncodedProcess, ProcessKind}

object ProcessMapper {

  def toSbtProcess(process: EncodedProcess, obfuscation: Obfuscation): SbtProcess_1_0 = {
    val processType = processTypeOf(process)
    val isExternal = SbtProcessType_1.OTHER == processType
    new SbtProcess_1_0(
      process.pid,
      if (isExternal) obfuscation.externalProcessName.apply(process.name) else process.name,
      if (isExternal) (if (process.parentName == null) null else obfuscation.externalProcessName.apply(process.parentName)) else process.parentName,
      processType
    )
  }

  /**
   * Each kind maps one-to-one to the event-model type of the same name.
   */
  private def processTypeOf(process: EncodedProcess): SbtProcessType_1 = process.kind match {
    case ProcessKind.SELF => SbtProcessType_1.SELF
    case ProcessKind.DESCENDANT => SbtProcessType_1.DESCENDANT
    case ProcessKind.OTHER => SbtProcessType_1.OTHER
    // A ProcessKind not listed above fails the whole mapping with IllegalArgumentException.
    case unknown => throw new IllegalArgumentException("Unknown process type: " + unknown)
  }

}
