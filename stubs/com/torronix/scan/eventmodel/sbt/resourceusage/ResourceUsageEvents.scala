// Stand-in for the outside build-scan event model: resource usage of the build (sample series and
// the processes seen).
package com.torronix.scan.eventmodel.sbt.resourceusage

import java.lang.{Long => JLong}
import java.util.{List => JList}

import com.torronix.scan.eventmodel.sbt.SbtEnum

final case class SbtResourceUsage_2_0(id: Long,
                                      cpu: SbtResourceUsageIndexedNormalizedSamples_1_0,
                                      memory: SbtResourceUsageIndexedNormalizedSamples_1_0,
                                      threads: SbtResourceUsageIndexedNormalizedSamples_1_0,
                                      interval: Long,
                                      networkIn: SbtResourceUsageIndexedNormalizedSamples_1_0,
                                      networkOut: SbtResourceUsageIndexedNormalizedSamples_1_0,
                                      diskRead: SbtResourceUsageIndexedNormalizedSamples_1_0,
                                      sampleCount: Long,
                                      diskWrite: SbtResourceUsageIndexedNormalizedSamples_1_0,
                                      openFiles: SbtResourceUsageIndexedNormalizedSamples_1_0,
                                      contextSwitches: SbtResourceUsageIndexedNormalizedSamples_1_0,
                                      pageFaults: SbtResourceUsageIndexedNormalizedSamples_1_0,
                                      processes: JList[SbtProcess_1_0],
                                      cpuSamples: SbtResourceUsageNormalizedSamples_1_0,
                                      memorySamples: SbtResourceUsageNormalizedSamples_1_0)
final case class SbtResourceUsageIndexedNormalizedSamples_1_0(indices: JList[Integer], timestamps: JList[JLong],
                                                              values: JList[Integer])
final case class SbtResourceUsageNormalizedSamples_1_0(timestamps: JList[JLong], values: JList[Integer])
/** parentName is null when unknown. */
final case class SbtProcess_1_0(pid: Long, name: String, parentName: String, processType: SbtProcessType_1)

final class SbtProcessType_1 private (n: String, o: Int) extends SbtEnum[SbtProcessType_1](n, o)

object SbtProcessType_1 {
  val SELF = new SbtProcessType_1("SELF", 0)
  val DESCENDANT = new SbtProcessType_1("DESCENDANT", 1)
  val OTHER = new SbtProcessType_1("OTHER", 2)
}
