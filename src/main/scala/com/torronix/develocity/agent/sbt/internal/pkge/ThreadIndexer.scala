package com.torronix.develocity.agent.sbt.internal.pkge

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

// Assigns each thread id a sequential index, used for generating joint
// identifiers of task and thread.
class ThreadIndexer {

  private val counter = new AtomicInteger
  private val threadIndexes = new ConcurrentHashMap[Long, Int]

  def indexOf(thread: Thread) =
    // computeIfAbsent runs the counter at most once per thread id. Indexes are therefore 0, 1, 2…
    // in first-seen order, with no gaps.
    threadIndexes.computeIfAbsent(thread.getId(), _ => counter.getAndIncrement())
}
