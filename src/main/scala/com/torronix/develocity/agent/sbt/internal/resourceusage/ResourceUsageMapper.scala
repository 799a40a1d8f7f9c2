package com.torronix.develocity.agent.sbt.internal.resourceusage

import java.util.Objects.requireNonNull

import com.torronix.develocity.agent.sbt.api.configuration.Obfuscation
import com.torronix.scan.eventmodel.sbt.resourceusage.{SbtResourceUsageIndexedNormalizedSamples_1_0, SbtResourceUsageNormalizedSamples_1_0, SbtResourceUsage_2_0}
import com.torronix.enterprise.resources.sampling.Samples.NormalizedSamples
import com.torronix.scan.plugin.internal.resourceusage.encoding.{EncodedAggregates, IndexedSamples}

import scala.collection.JavaConverters.{asScalaBufferConverter, bufferAsJavaListConverter}

object ResourceUsageMapper {

  /**
   * The raw CPU and memory sample sets must be present, because requireNonNull throws
   * NullPointerException if either is null.
   */
  def toSbtResourceUsage(encodedAggregates: EncodedAggregates, obfuscation: Obfuscation): SbtResourceUsage_2_0 =
    // Arguments are positional in the event constructor's order, where scalars sit between series:
    // the interval comes after threads and the sample count after disk reads. Reordering them can
    // swap fields of the same type.
    new SbtResourceUsage_2_0(
      encodedAggregates.id,
      toIndexedSamples(encodedAggregates.cpu),
      toIndexedSamples(encodedAggregates.memory),
      toIndexedSamples(encodedAggregates.threads),
      encodedAggregates.interval,
      toIndexedSamples(encodedAggregates.networkIn),
      toIndexedSamples(encodedAggregates.networkOut),
      toIndexedSamples(encodedAggregates.diskRead),
      encodedAggregates.sampleCount,
      toIndexedSamples(encodedAggregates.diskWrite),
      toIndexedSamples(encodedAggregates.openFiles),
      toIndexedSamples(encodedAggregates.contextSwitches),
      toIndexedSamples(encodedAggregates.pageFaults),
      encodedAggregates.processes.asScala
        .map(process => ProcessMapper.toSbtProcess(process, obfuscation))
        .asJava,
      toNormalizedSamples(requireNonNull(encodedAggregates.cpuSamples)),
      toNormalizedSamples(requireNonNull(encodedAggregates.memorySamples))
    )

  /**
   * Each indexed series keeps its indices plus the timestamps and values of its samples, and null
   * samples throw NullPointerException.
   */
  private def toIndexedSamples(p: IndexedSamples): SbtResourceUsageIndexedNormalizedSamples_1_0 =
    new SbtResourceUsageIndexedNormalizedSamples_1_0(
      p.indices,
      requireNonNull(p.samples).timestamps,
      p.samples.values
    )

  private def toNormalizedSamples(samples: NormalizedSamples): SbtResourceUsageNormalizedSamples_1_0 =
    new SbtResourceUsageNormalizedSamples_1_0(
      samples.timestamps,
      samples.values
    )

}
