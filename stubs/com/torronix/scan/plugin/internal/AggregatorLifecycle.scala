// Stand-in for the outside resource aggregator lifecycle: shutting an aggregator down stops its
// sampling without emitting anything.
package com.torronix.scan.plugin.internal

import com.torronix.scan.plugin.internal.resourceusage.ResourcesAggregator

object AggregatorLifecycle {
  def shutdown(aggregator: ResourcesAggregator[_]): Unit = aggregator.shutdown()
}
