/*
 * Turns sbt test worker notifications into scan events. For each scope it keeps a test framework
 * registry and one TestRun per task, and routes suite-started, case-finished and suite-finished
 * notifications to that run. A TestRun registers each suite run in a dedup store and emits
 * suite-started only for new entries, plus fork options the first time the store sees them. It
 * keeps a SuiteState (outcome and latest end time) keyed by each entry's id. Suite-finished
 * notifications only update that state; the finished events go out when workerFinished closes
 * every run, after which both per-scope maps are emptied.
 */
package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.internal.listeners.{TestCaseFinished, TestSuiteFinished, TestSuiteStarted, WorkerActor}
import com.torronix.develocity.agent.sbt.internal.scan.exception.{ExceptionFactory => ExceptionDataStore}
import com.torronix.develocity.agent.sbt.internal.scan.tasks.ForkOptions
import com.torronix.develocity.agent.sbt.internal.capture.tests.{TestClassRegistry => TestFrameworks, TestFrameworkKind => FrameworkKind}
import com.torronix.develocity.agent.sbt.internal.model.{ScopedKeyResolver => UniqueProjectRefs}
import com.torronix.develocity.agent.sbt.internal.pkge.pkge.FailureFilter
import com.torronix.develocity.agent.sbt.internal.service.{FileRefMapping => FileRefFactory}
import com.torronix.scan.eventmodel.sbt._
import com.torronix.scan.plugin.internal.dedup.{DedupSpec, DedupStore, DedupStores, Hashable}
import com.torronix.scan.plugin.internal.event.EventSink
import com.torronix.scan.plugin.internal.event.time.Timestamp
import sbt.Scope
import sbt.protocol.testing.TestResult
import sbt.testing.{Event, NestedSuiteSelector, NestedTestSelector, Selector, Status, SuiteSelector, TestSelector}

import java.util.Objects
import java.util.concurrent.atomic.AtomicLong
import scala.collection.mutable

class TestRunTracker(eventSink: EventSink,
                     exceptionDataStore: ExceptionDataStore,
                     uniqueProjectRefs: UniqueProjectRefs,
                     fileRefFactory: FileRefFactory,
                     forkOptionsStore: DedupStore[ForkOptions]) extends TestEventHandler {
  /**
   * Framework registry per scope; the first applySetting for a scope wins, and later ones are
   * ignored until workerFinished clears the map.
   */
  private val frameworksByScope = mutable.Map.empty[Scope, TestFrameworks]
  /**
   * One TestRun per scope, created by the first applyCount; its taskId is stamped on every
   * suite-started event of that scope.
   */
  private val testRunsByScope = mutable.Map.empty[Scope, TestRun]

  def frameworksFor(scope: Scope): TestFrameworks =
    // A scope with no recorded setting falls back to TestPolicyMapper.getRoutes, so lookups for it
    // still return a registry.
    frameworksByScope.getOrElse(scope, TestPolicyMapper.getRoutes)

  override def applySetting(scope: Scope, frameworks: TestFrameworks): Unit = {
    if (!frameworksByScope.contains(scope)) {
      frameworksByScope += scope -> frameworks
    }
  }

  override def applyCount(scope: Scope, taskId: Long): Unit = {
    if (!testRunsByScope.contains(scope)) {
      // A repeated count for the same scope keeps the original run and its taskId.
      testRunsByScope += scope -> new TestRun(taskId)
    }
  }

  override def suiteStarted(info: WorkerActor.Info, event: TestSuiteStarted): Unit = {
    // Notifications for a scope that has no TestRun are silently dropped; the same holds for the
    // two handlers below.
    testRunsByScope.get(event.scope).foreach { x => x.startSuite(info, event) }
  }

  override def caseFinished(info: WorkerActor.Info, event: TestCaseFinished): Unit = {
    testRunsByScope.get(event.scope).foreach { x => x.onCaseFinished(info, event) }
  }

  override def suiteFinished(info: WorkerActor.Info, event: TestSuiteFinished): Unit = {
    testRunsByScope.get(event.scope).foreach { x => x.onSuiteFinished(info, event) }
  }

  override def workerFinished(info: WorkerActor.Info): Unit = {
    // Closing emits a finished event for every suite registered in each run; both maps are then
    // cleared so the next worker starts with fresh runs and settings.
    testRunsByScope.valuesIterator.foreach {
      _.close()
    }
    testRunsByScope.clear()
    frameworksByScope.clear()
  }

  /** Test suites reported by one task run. */
  class TestRun(taskId: Long) {
    /**
     * A suite run is hashed for the dedup store by scope, framework, name and runCount, while
     * equals and hashCode use only scope and name.
     */
    class TestSuiteRun(private val scope: Scope, val suiteName: String, val framework: FrameworkKind, startTimestamp: Timestamp, runCount: Long) extends Hashable {

      /**
       * startMs is the dedup entry id, not a time; firstRun is true only when registration created
       * a new entry, which is what lets startSuite emit suite-started once.
       */
      val (startMs, firstRun) = {
        val entry = getRegistry.runs.register(this)
        (entry.id, entry.isNew)
      }
      /**
       * State is shared by entry id, so every TestSuiteRun object mapped to the same entry updates
       * the same outcome and end time.
       */
      private val state: SuiteState = getRegistry.states.getOrElseUpdate(startMs, new SuiteState(startTimestamp))

      override def hashInto(spec: DedupSpec): Unit = {
        uniqueProjectRefs.applyScope(spec, scope)
        spec.put(framework.hashCode)
        spec.put(suiteName)
        spec.put(runCount)
      }

      def finish(): Unit = {
        // Emits the finished event with the latest recorded end time and the outcome as it stands
        // at that moment; it is called from close.
        eventSink.emit(state.getEndTimestamp, new SbtTestSuiteFinished_1_0(startMs, currentOutcome))
      }

      def reportCases(info: WorkerActor.Info, events: Seq[Event]): Unit = {
        val nowMs = info.timestamp.millis
        // cases are laid out one after another, ending at the reported time
        var elapsedMs = 0L
        // Example: at nowMs 1000 with events of durations 100 then 200, the reversed walk starts
        // the second at 800 and the first at 700, so they run back to back and end at 1000;
        // negative durations count as zero.
        val timestamps = events.reverse.map { event =>
          val duration = Math.max(0L, event.duration())
          val startTs = nowMs - elapsedMs - duration
          val correctedTs = if (startTs < state.getStartTimestamp.millis) state.getStartTimestamp else new Timestamp(startTs) // clamp to suite start if underestimating
          val correctedInfo = info.copy(timestamp = correctedTs)
          elapsedMs += duration
          (correctedInfo, event)
        }.reverse
        // Events are reported in their original order, each with its corrected start time.
        for ((correctedInfo, event) <- timestamps) reportEvent(correctedInfo, event)
      }

      /** Reports an event, either as a test case, or inside a nested suite */
      private def reportEvent(info: WorkerActor.Info, event: Event): Unit = {
        // The end is the corrected start plus the duration, with a negative duration treated as
        // zero.
        val testEnd = new Timestamp(info.timestamp.millis + Math.max(0L, event.duration()))
        event.selector() match {
          // Nested selectors naming another suite start or reuse that suite and report the event
          // there; a nested test selector naming this suite falls through to the test-case branch.
          case s: NestedTestSelector if s.suiteId() != suiteName => startSuite(info, new TestSuiteStarted(scope, s.suiteId())).reportEvent(info, event)
          case s: NestedSuiteSelector if s.suiteId() != suiteName => startSuite(info, new TestSuiteStarted(scope, s.suiteId())).reportEvent(info, event)
          // Suite-level selectors change the suite outcome instead of creating a test case.
          case _: SuiteSelector | _: NestedSuiteSelector => reportCase(event, testEnd)
          case _: TestSelector if framework == FrameworkKind.JUnit4 && event.selector().asInstanceOf[TestSelector].testName() == suiteName =>
            // a test named after the suite itself is reported against the suite
            reportCase(event, testEnd)
          // MUnit selectors that isLifecycleSelector accepts are also counted against the suite.
          case _: TestSelector if (framework == FrameworkKind.MUnit) && FrameworkKind.MUnit.isLifecycleSelector(suiteName, event.selector().asInstanceOf[TestSelector]) =>
            reportCase(event, testEnd)
          case _ =>
            // Everything else becomes a test case: started, then a failure if FailureFilter says
            // so, then finished with the mapped status. The name falls back to the suite name, and
            // retry is true whenever the reported duration is non-negative.
            val testCase = RunCounterRegistry.nextRecord(startMs, event.selector())
            val testName = selectorName(event.selector()).getOrElse(suiteName)
            val retry = event.duration() >= 0
            eventSink.emit(info.timestamp,
              new SbtTestCaseStarted_1_0(testCase.getUniqueId, startMs, testName)
            )
            if (FailureFilter.isFailure(event)) {
              // Report inline failure separately
              reportCaseFailure(testCase.getUniqueId, event, testEnd)
            }
            eventSink.emit(testEnd,
              new SbtTestCaseFinished_1_0(testCase.getUniqueId,
                event.status() match {
                  case Status.Success => SbtTestCaseOutcome_1.SUCCESS
                  case Status.Error => SbtTestCaseOutcome_1.ERROR
                  case Status.Failure => SbtTestCaseOutcome_1.FAILURE
                  case Status.Skipped => SbtTestCaseOutcome_1.SKIPPED
                  case Status.Ignored => SbtTestCaseOutcome_1.IGNORED
                  case Status.Canceled => SbtTestCaseOutcome_1.CANCELED
                  case Status.Pending => SbtTestCaseOutcome_1.PENDING
                }, retry)
            )
            // Extends the suite end so it covers this case.
            state.recordEnd(testEnd)
        }
      }

      private def reportCase(detail: Event, testEnd: Timestamp): Unit = {
        if (FailureFilter.isFailure(detail)) {
          // A failure without a throwable is reported with a null exception reference.
          val exceptionRef = if (detail.throwable().isDefined) exceptionDataStore.store(detail.throwable().get()) else null
          eventSink.emit(testEnd,
            new SbtTestSuiteError_1_0(startMs, exceptionRef)
          )
        }
        // Each suite-level event overwrites the outcome, so the last one reported decides it until
        // recordResult replaces it.
        val suiteOutcome = detail.status() match {
          case Status.Error => SbtTestSuiteOutcome_1.ERROR
          case Status.Failure => SbtTestSuiteOutcome_1.FAILED
          case _ => SbtTestSuiteOutcome_1.PASSED
        }
        state.recordEnd(testEnd)
        state.setOutcome(suiteOutcome)
      }

      /**
       * Records sbt's final result and end time without emitting anything; the finished event is
       * sent later by finish() on close.
       */
      def finish(info: WorkerActor.Info, event: TestSuiteFinished): Unit = {
        state.recordResult(event.result)
        state.recordEnd(info.timestamp)
      }

      private def selectorName(selector: Selector) = {
        selector match {
          // Example: suite "a.b.FooSpec" with test "a.b.FooSpec.check" gives "check"; a name
          // without that prefix is kept whole.
          case s: TestSelector if framework == FrameworkKind.JUnit4 || framework == FrameworkKind.MUnit =>
            // test names are prefixed with the fully qualified suite name
            Some(s.testName().stripPrefix(suiteName + "."))
          case s: TestSelector if framework == FrameworkKind.ScalaCheck =>
            // test names are prefixed with the simple suite name
            val suiteSimpleName = suiteName.split('.').last
            Some(s.testName.stripPrefix(suiteSimpleName + "."))
          case ts: TestSelector => Some(ts.testName())
          case ts: NestedTestSelector => Some(ts.testName())
          // Other selectors carry no test name, and reportEvent then uses the suite name.
          case _ => None
        }
      }

      private def currentOutcome: SbtTestSuiteOutcome_1 = state.getOutcome

      private def reportCaseFailure(testCaseId: Long, details: Event, testEnd: Timestamp): Unit = {
        val exceptionRef = if (details.throwable().isDefined) exceptionDataStore.store(details.throwable().get) else null
        eventSink.emit(testEnd,
          new SbtTestCaseFailure_1_0(testCaseId, exceptionRef)
        )
      }

      override def equals(other: Any): Boolean = other match {
        case that: TestSuiteRun =>
          // Equality ignores framework and runCount, unlike hashInto.
          scope == that.scope && suiteName == that.suiteName
        case _ => false
      }

      override def hashCode(): Int = {
        Objects.hash(scope, suiteName)
      }
    }

    /** Counts runs of suites with the same name and holds the state of each suite. */
    class SuiteIdRegistry {
      /**
       * One counter per (scope, name); each nextRun call takes the next value, starting at 0, as
       * the new run's runCount.
       */
      private val counters: mutable.Map[(Scope, String), AtomicLong] = mutable.Map.empty
      val states: mutable.Map[Long, SuiteState] = mutable.Map.empty
      val runs: DedupStore[TestSuiteRun] = DedupStores.create()

      def nextRun(info: WorkerActor.Info, scope: Scope, name: String, framework: FrameworkKind): TestSuiteRun = {
        val id = counters.getOrElseUpdate((scope, name), new AtomicLong).getAndIncrement
        // Constructing the TestSuiteRun registers it in runs as a side effect.
        new TestSuiteRun(scope, name, framework, info.timestamp, id)
      }
    }

    /** Running stats for suite: outcome and start/end time. */
    class SuiteState(startTimestamp: Timestamp) {
      private var outcome: SbtTestSuiteOutcome_1 = SbtTestSuiteOutcome_1.PASSED
      /**
       * The end starts at the start time, so a suite with no recorded events has zero length.
       */
      private var endTimestamp: Timestamp = startTimestamp

      def getStartTimestamp: Timestamp = startTimestamp

      def getEndTimestamp: Timestamp = endTimestamp

      def getOutcome: SbtTestSuiteOutcome_1 = outcome

      def setOutcome(value: SbtTestSuiteOutcome_1): Unit = {
        outcome = value
      }

      def recordEnd(timestamp: Timestamp): Unit = {
        // Only later times are kept, so the end never moves backwards whatever order events arrive
        // in.
        if (endTimestamp.millis < timestamp.millis) {
          endTimestamp = timestamp
        }
      }

      def recordResult(result: Either[Throwable, TestResult]): Unit = {
        result match {
          // A Left, meaning sbt reported a throwable instead of a result, counts as an error.
          case Left(_) => setOutcome(SbtTestSuiteOutcome_1.ERROR)
          case Right(v) => v match {
            case TestResult.Error => setOutcome(SbtTestSuiteOutcome_1.ERROR)
            case TestResult.Failed => setOutcome(SbtTestSuiteOutcome_1.FAILED)
            case TestResult.Passed => setOutcome(SbtTestSuiteOutcome_1.PASSED)
          }
        }
      }
    }

    /**
     * Created lazily by getRegistry; volatile plus the locked recheck in initRegistry make
     * concurrent first calls share one registry.
     */
    @volatile private var registry: SuiteIdRegistry = _
    private val suiteNames = mutable.Set.empty[String]

    def getRegistry: SuiteIdRegistry = {
      if (registry == null) initRegistry()
      registry
    }

    def close(): Unit = {
      // Every registered suite run emits its finished event here, including runs seen only through
      // onSuiteFinished.
      getRegistry.runs.values().forEach((suite: TestSuiteRun) => suite.finish())
    }

    def startSuite(info: WorkerActor.Info, event: TestSuiteStarted): TestSuiteRun = {
      val framework = frameworksFor(event.scope).getFramework(event.name)
      // Fork options are registered on every call, but SbtForkOptions is emitted only when the
      // store first sees those options.
      val forkOptsId = registerForkOptions(info, event)
      val suite = getRegistry.nextRun(info, event.scope, event.name, framework)
      if (suite.firstRun) {
        suiteNames.add(suite.suiteName)
        // forkOptsId becomes null when the scope's registry supplies no fork options.
        val startedEvent = new SbtTestSuiteStarted_1_0(taskId, suite.startMs, suite.suiteName, forkOptsId.orNull)
        eventSink.emit(info.timestamp, startedEvent)
      }
      suite
    }

    def onCaseFinished(info: WorkerActor.Info, event: TestCaseFinished): Unit = {
      // Each suite name in the detail is started or reused before its events are reported, so
      // cases always go to a registered suite.
      event.detail.foreach { case (suiteName, events) =>
        startSuite(info, new TestSuiteStarted(event.scope, suiteName)).reportCases(info, events)
      }
    }

    def onSuiteFinished(info: WorkerActor.Info, event: TestSuiteFinished): Unit = {
      val framework = frameworksFor(event.scope).getFramework(event.name)
      // This goes through nextRun like startSuite, so the result lands on whatever entry
      // registration maps it to; no event is emitted here.
      getRegistry.nextRun(info, event.scope, event.name, framework).finish(info, event)
    }

    /** Tries to report fork options for suite, if required. */
    private def registerForkOptions(info: WorkerActor.Info, event: TestSuiteStarted): Option[java.lang.Long] = {
      // None when forkOptionsFor gives nothing, leaving the started event without fork options.
      frameworksFor(event.scope).forkOptionsFor(event.name, fileRefFactory).map { options =>
        val stored = forkOptionsStore.register(options) // report fork options only when first seen
        if (stored.isNew)
          eventSink.emit(info.timestamp,
            new SbtForkOptions_1_0(stored.id, options.javaHome.ref, options.workingDirectory.ref))
        stored.id: java.lang.Long
      }
    }

    private def initRegistry(): Unit = {
      synchronized {
        // The second check inside the lock keeps a registry another thread just created from being
        // replaced.
        if (registry == null) {
          registry = new SuiteIdRegistry()
        }
      }
    }
  }
}
