// Stand-in for the outside resource usage encoding: the sampled series of a build, ready to be
// turned into the resource usage event.
package com.torronix.scan.plugin.internal.resourceusage.encoding

import com.torronix.enterprise.resources.sampling.Samples.NormalizedSamples

/** Entry k is the value `samples.values(k)` at `samples.timestamps(k)` of process `indices(k)`. */
final class IndexedSamples(val indices: java.util.List[Integer], val samples: NormalizedSamples)

final class ProcessKind private (name: String) {
  override def toString: String = name
}

object ProcessKind {
  val SELF = new ProcessKind("SELF")
  val DESCENDANT = new ProcessKind("DESCENDANT")
  val OTHER = new ProcessKind("OTHER")
}

/** A sampled process; its index in `EncodedAggregates.processes` is the one used by the series. */
final class EncodedProcess(val pid: Long, val name: String, val parentName: String, val kind: ProcessKind)

/**
 * The series of one build. `id` is the pid of the sampled (build) JVM, `interval` the sampling
 * interval in milliseconds, `sampleCount` the number of samplings. Per process: `cpu` and `memory`
 * in percent (0-100) of all CPUs and of the physical memory, `threads` as a count; the series the
 * JVM cannot measure are empty. `cpuSamples`/`memorySamples`: the whole host, in percent.
 */
final class EncodedAggregates(
  val id: Long,
  val cpu: IndexedSamples,
  val memory: IndexedSamples,
  val threads: IndexedSamples,
  val interval: Long,
  val networkIn: IndexedSamples,
  val networkOut: IndexedSamples,
  val diskRead: IndexedSamples,
  val sampleCount: Long,
  val diskWrite: IndexedSamples,
  val openFiles: IndexedSamples,
  val contextSwitches: IndexedSamples,
  val pageFaults: IndexedSamples,
  val processes: java.util.List[EncodedProcess],
  val cpuSamples: NormalizedSamples,
  val memorySamples: NormalizedSamples
)
