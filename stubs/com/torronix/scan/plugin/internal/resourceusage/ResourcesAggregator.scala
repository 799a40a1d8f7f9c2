// Stand-in for the outside resource usage capture: `f.a` starts a daemon thread that samples this
// JVM (and its child processes) with java.lang.management at a fixed interval; `a(timestamp,
// convert)` stops it and emits the converted samples as one event.
package com.torronix.scan.plugin.internal.resourceusage

import java.io.File
import java.lang.management.ManagementFactory
import java.time.Duration
import java.util.Optional

import com.torronix.enterprise.resources.sampling.Samples.NormalizedSamples
import com.torronix.scan.plugin.internal.{pkgb, pkgd, pkgg}
import com.torronix.scan.plugin.internal.resourceusage.encoding.{EncodedAggregates, EncodedProcess, IndexedSamples, ProcessKind}

import scala.collection.JavaConverters._
import scala.collection.mutable

trait ResourcesAggregator[T <: AnyRef] {
  /** Stops sampling and emits `convert(samples)` at `timestamp`; once only. */
  def a(timestamp: pkgd.pkga.c, convert: EncodedAggregates => T): Unit

  /** Stops sampling without emitting. */
  def shutdown(): Unit
}

object f {
  /** `userData` is not used by this stand-in; nothing is sampled or emitted when `suppressed`. */
  def a[T <: AnyRef](clock: pkgd.pkga.b, writer: pkgd.b, warnings: pkgg.b, logger: pkgg.c, start: pkgd.pkga.c,
                     userData: pkgb.pkgf.c, interval: Duration, suppressed: Boolean): ResourcesAggregator[T] =
    if (suppressed) new ResourcesAggregator[T] {
      override def a(timestamp: pkgd.pkga.c, convert: EncodedAggregates => T): Unit = ()

      override def shutdown(): Unit = ()
    }
    else new Sampler[T](clock, writer, warnings, logger, start, math.max(1L, interval.toMillis))
}

/** One series: entry k is (process index, time since start in ms, value). */
private final class Series {
  private val indices = new java.util.ArrayList[Integer]
  private val times = new java.util.ArrayList[java.lang.Long]
  private val values = new java.util.ArrayList[Integer]

  def add(index: Int, time: Long, value: Int): Unit = {
    indices.add(index)
    times.add(time)
    values.add(value)
  }

  def samples: NormalizedSamples = new NormalizedSamples(times, values)

  def indexed: IndexedSamples = new IndexedSamples(indices, samples)
}

private final class Sampler[T <: AnyRef](clock: pkgd.pkga.b, writer: pkgd.b, warnings: pkgg.b, logger: pkgg.c,
                                         start: pkgd.pkga.c, intervalMillis: Long) extends ResourcesAggregator[T] {
  private val self = ProcessHandle.current()
  private val os = ManagementFactory.getOperatingSystemMXBean match {
    case bean: com.sun.management.OperatingSystemMXBean => Some(bean)
    case _ => None
  }
  private val memoryBean = ManagementFactory.getMemoryMXBean
  private val threadBean = ManagementFactory.getThreadMXBean
  private val cores = Runtime.getRuntime.availableProcessors

  // Index 0 is this JVM; descendants get the next index when first seen.
  private val processes = mutable.ArrayBuffer(describe(self, ProcessKind.SELF))
  private val indexOf = mutable.Map(self.pid -> 0)
  private val lastCpu = mutable.Map.empty[Long, (Long, Long)] // pid -> (System.nanoTime, CPU time in ns)
  private val cpu, memory, threads, hostCpu, hostMemory = new Series
  private var sampleCount = 0L
  private var running = true

  if (os.isEmpty) warnings.b("This JVM does not report CPU and memory load: resource usage will only hold thread counts.")

  private val thread = new Thread(() => run(), "resource-usage-sampler")
  thread.setDaemon(true)
  thread.start()

  override def a(timestamp: pkgd.pkga.c, convert: EncodedAggregates => T): Unit =
    if (stop()) writer.emit(timestamp, convert(encode()))

  override def shutdown(): Unit = stop()

  private def stop(): Boolean = {
    val wasRunning = synchronized {
      val r = running
      running = false
      r
    }
    if (wasRunning) {
      thread.interrupt()
      thread.join()
    }
    wasRunning
  }

  private def run(): Unit =
    try {
      while (synchronized(running)) {
        sample()
        Thread.sleep(intervalMillis)
      }
    } catch {
      case _: InterruptedException => ()
      case e: Exception => logger.b("Resource usage sampling stopped after a failure", e)
    }

  private def sample(): Unit = {
    val time = clock.now().millis - start.millis
    os.foreach { bean =>
      val total = bean.getTotalMemorySize.toDouble
      load(bean.getProcessCpuLoad).foreach(cpu.add(0, time, _))
      memory.add(0, time, percent((memoryBean.getHeapMemoryUsage.getUsed + memoryBean.getNonHeapMemoryUsage.getUsed) / total))
      load(bean.getCpuLoad).foreach(hostCpu.add(0, time, _))
      hostMemory.add(0, time, percent((total - bean.getFreeMemorySize) / total))
    }
    threads.add(0, time, threadBean.getThreadCount)
    // Child processes: CPU from the growth of their CPU time since the previous sample.
    self.descendants().iterator().asScala.foreach { process =>
      val index = indexOf.getOrElseUpdate(process.pid, {
        processes += describe(process, ProcessKind.DESCENDANT)
        processes.size - 1
      })
      val cpuTime = process.info().totalCpuDuration()
      if (cpuTime.isPresent) {
        val now = System.nanoTime
        val nanos = cpuTime.get.toNanos
        lastCpu.get(process.pid).foreach { case (before, nanosBefore) =>
          if (now > before) cpu.add(index, time, percent((nanos - nanosBefore).toDouble / ((now - before) * cores)))
        }
        lastCpu(process.pid) = (now, nanos)
      }
    }
    sampleCount += 1
  }

  private def load(value: Double): Option[Int] = if (value >= 0) Some(percent(value)) else None

  private def percent(fraction: Double): Int = math.round(math.min(1d, math.max(0d, fraction)) * 100).toInt

  private def describe(process: ProcessHandle, kind: ProcessKind): EncodedProcess = {
    val parent = process.parent()
    new EncodedProcess(process.pid, nameOf(process, process.pid.toString), if (parent.isPresent) nameOf(parent.get, null) else null, kind)
  }

  private def nameOf(process: ProcessHandle, default: String): String = {
    val command: Optional[String] = process.info().command()
    if (command.isPresent) new File(command.get).getName else default
  }

  private def encode(): EncodedAggregates = {
    def empty = new Series().indexed
    new EncodedAggregates(self.pid, cpu.indexed, memory.indexed, threads.indexed, intervalMillis, empty, empty, empty,
      sampleCount, empty, empty, empty, empty, new java.util.ArrayList(processes.asJava), hostCpu.samples, hostMemory.samples)
  }
}
