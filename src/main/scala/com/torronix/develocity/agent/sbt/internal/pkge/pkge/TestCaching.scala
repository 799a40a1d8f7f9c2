package com.torronix.develocity.agent.sbt.internal.pkge.pkge

import com.torronix.develocity.agent.sbt.internal.cache.CachedTasks.CacheOptions
import com.torronix.develocity.agent.sbt.internal.integration.tests.ScoverageTasks

/** Test results are cache entries of their own kind, written with the test JSON formats. */
object TestCaching {
  val cacheOptions: CacheOptions[IncrementalTestOutput] = CacheOptions("cached-test", TestJsonFormats.stateFormat)
}

/** The files that travel with a cached test result. */
object TestArtifactTypes {
  val ScoverageMeasurements: ScoverageTasks.ScoverageMeasurementsSetting.type = ScoverageTasks.ScoverageMeasurementsSetting
}
