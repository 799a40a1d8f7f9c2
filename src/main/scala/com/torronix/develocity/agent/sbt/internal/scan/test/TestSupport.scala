/*
 * Routes sbt's `test`, `testOnly` and `testQuick` through a cache and runs them with TestRunner,
 * which applies the configured retry. `testSettings` installs the internal keys the runs read: the
 * filtered test names, the classpath, the retry state, the discovered frameworks, the Develocity
 * listener and the scoverage data. Each run first builds a cache key from its components,
 * including the hashed classpath, the execution options and a cache entry version. It then calls
 * `CachedTasks.cached`, which gets a function that unzips cached scoverage measurements into the
 * data directory. The resulting report goes through `retryOutput`, which can turn a pass that
 * needed a retry into a failure. The test-running paths require `testGrouping` to be defined;
 * otherwise they run a task that fails with a setup message.
 */
package com.torronix.develocity.agent.sbt.internal.scan.test

import java.io.File
import java.nio.file.Path
import java.time.Duration

import com.torronix.develocity.agent.sbt.DevelocityPlugin.autoImport.develocityCacheEntryVersion
import com.torronix.develocity.agent.sbt.api.configuration.{FlakyTestPolicy, TestRetry}
import com.torronix.develocity.agent.sbt.internal.{ContextAccess, InputTaskSupport, OptionalKeys, PrefixedParser => InputCapturingParser}
import com.torronix.develocity.agent.sbt.internal.buildcache.{CacheArtifacts, CacheKeyTasks}
import com.torronix.develocity.agent.sbt.internal.cache.{CachedTasks, ScoverageArchives, ScoverageOptions}
import com.torronix.develocity.agent.sbt.internal.capture.tests.{RetryTracker => RetryState, TestClassRegistry => DiscoveredTestFrameworks, TestPolicyMapper}
import com.torronix.develocity.agent.sbt.internal.listeners.DvTestReportListener
import com.torronix.develocity.agent.sbt.internal.pkge.pkge.{IncrementalTestOutput, TestArtifactTypes, TestCaching}

import sbt._
import sbt.gradle.develocity.TestRunner
import sbt.internal.util.MessageOnlyException
import sbt.protocol.testing.TestResult
import sbt.util.Logger

object TestSupport {

  /**
   * A setting, so a single RetryState is built per scope when settings load, and that same
   * instance reaches the DvTestReportListener built for the scope.
   */
  val retryState: SettingKey[RetryState] = SettingKey[RetryState]("develocityRetryState", "Internal: state of retry runner")
  private val testRetry: TaskKey[TestRetry] = TaskKey[TestRetry]("develocityTestRetry", "Internal: Test retry configuration")
  private val testFrameworks: TaskKey[DiscoveredTestFrameworks] = TaskKey[DiscoveredTestFrameworks]("develocityTestFrameworks", "Internal: Discovered test frameworks")
  private val fullClasspath: TaskKey[Seq[Path]] = TaskKey[Seq[Path]]("develocityFullClasspath", "Internal: The full classpath.")
  private val filteredTests: TaskKey[Seq[String]] = TaskKey[Seq[String]]("develocityFilteredTests", "Internal: The tests selected after applying test filters.")
  private val fullTestExecution: InputKey[Tests.Execution] = InputKey[Tests.Execution]("develocityFullTestExecution", "Internal: Full test execution configuration")

  /**
   * Fallback when `test / testExecution` is undefined: no options, not parallel, no tags.
   */
  private val defaultExecution: Tests.Execution = Tests.Execution(Nil, parallel = false, Nil)

  // Parses the `testOnly` arguments and keeps the raw input next to the parsed result
  private val testParser: Def.Initialize[State => sbt.internal.util.complete.Parser[(String, (Seq[String], Seq[String]))]] = {
    import CacheImplicits._
    // `definedTestNames` is read from its stored result, so before a first run the parser gets
    // Nil. InputCapturingParser pairs the raw input with the parse: the raw string goes into the
    // cache key and the parsed pair into `filteredExecution`.
    loadForParser(Keys.definedTestNames)((s, i) => Defaults.testOnlyParser(s, i.getOrElse(Nil)))
      .apply(fn => (state: State) => new InputCapturingParser(fn(state)))
  }

  private val scoverageDataDir: TaskKey[Option[File]] = TaskKey[Option[File]]("develocityScoverageDataDir", "Internal: The scoverage data directory.")
  val scoverageMeasurementsArchive: TaskKey[Option[File]] = TaskKey[Option[File]]("develocityScoverageMeasurementsArchive", "Internal: The scoverage measurements files archive.")

  /**
   * The cache entry version is one of the cache key components, so changing 3 makes earlier
   * entries unreachable. Setting `fullClasspath`'s stamper to Hash makes the classpath's key
   * component follow file contents rather than timestamps.
   */
  def testSettings(implicit contextAccess: ContextAccess): Seq[Def.Setting[_]] = Seq(
    Keys.test / develocityCacheEntryVersion := 3,
    testRetry := contextAccess.context.configuration.testRetry,
    filteredTests := {
      // Each Tests.Filter gives one predicate and each Tests.Filters gives a list; other options
      // are ignored. If there is no execution, the list is empty, `forall` is true and every
      // grouped test is kept.
      val filters = (Keys.test / Keys.testExecution).?.value
        .map(_.options.collect {
          case Tests.Filter(filter) => filter :: Nil
          case Tests.Filters(filterSeq) => filterSeq
        })
        .getOrElse(Nil)
        .flatten
      // A name must pass every predicate. With filters "ends with Spec" and "does not start with
      // Slow", FooSpec is kept and SlowSpec is dropped.
      Keys.testGrouping.?.value.getOrElse(Nil)
        .flatMap(_.tests.map(_.name))
        .filter(test => filters.forall(f => f(test)))
    },
    fullClasspath / sbt.nio.Keys.outputFileStamper := sbt.nio.FileStamper.Hash,
    fullClasspath := Keys.fullClasspath.?.value.getOrElse(Nil).map(_.data.toPath),
    retryState := new RetryState(contextAccess),
    testFrameworks := discoveredTestFrameworks.value,
    // Register Develocity listener for test events
    Keys.testListeners ++= develocityListeners(contextAccess).value,
    scoverageDataDir := Def.taskDyn {
      // The directory comes from the Compile configuration's compiler options, whatever the
      // current configuration is; None when those options name none.
      ScoverageOptions.dataDir((Compile / Keys.compile / Keys.scalacOptions).value)
        .map(dataDir => Def.task(Option(dataDir)))
        .getOrElse(Def.task(Option.empty[File]))
    }.value,
    scoverageMeasurementsArchive := Def.taskDyn {
      // An archive is built only when the directory holds measurement files; an empty glob yields
      // None and no zip.
      scoverageDataDir.value
        .map(dataDir => dataDir.glob(ScoverageOptions.measurementsFilter).get())
        .filter(_.nonEmpty)
        .map(measurementsFiles => Def.task {
          val archiveDir = ScoverageArchives.archiveDir(Keys.crossTarget.value)
          val configurationName = Keys.configuration.value.id
          // All entries are made relative to the first file's parent directory.
          val parentDir = measurementsFiles.head.getParentFile
          val entries = ScoverageArchives.zipEntries(parentDir, measurementsFiles)
          // One zip per configuration, named after its id, e.g. `scoverage-measurements-test.zip`
          // for Test.
          val archive = archiveDir / s"scoverage-measurements-$configurationName.zip"
          IO.zip(entries, archive, ScoverageArchives.zipTime)
          Option(archive)
        })
        .getOrElse(Def.task(Option.empty[File]))
    }.value
  ) ++ testTestSettings ++ testOnlySettings ++ testQuickSettings

  /**
   * The plain `test` key reads `fullTestExecution` with the empty input "", matching how
   * `executeTestsTask` evaluates it. Framework names are sorted by hash code, so the key does not
   * depend on map order.
   */
  private val testTestSettings: Seq[Def.Setting[_]] = List(
    Keys.executeTests := executeTestsTask.value,
    Keys.test / fullTestExecution := (Keys.test / Keys.testExecution).?.value.getOrElse(defaultExecution),
    Keys.test / CachedTasks.taskCacheKeyComponents := Seq(
      filteredTests.taskValue,
      OptionalKeys.optional(Keys.loadedTestFrameworks).mapDefined(_.keys.toSeq.sortBy(_.##)).taskValue,
      InputTaskSupport.Inputs.withInput(OptionalKeys.optional(Keys.test / fullTestExecution), "").taskValue,
      (fullClasspath / sbt.nio.Keys.outputFileStamps).taskValue,
      OptionalKeys.optional(Keys.testForkedParallel).required.taskValue,
      Keys.javaOptions.taskValue,
      OptionalKeys.optional(Keys.classLoaderLayeringStrategy).required.taskValue,
      OptionalKeys.optional(Keys.name).required.taskValue,
      OptionalKeys.optional(Keys.test / develocityCacheEntryVersion).required.taskValue
    ),
    Keys.test / CachedTasks.taskCacheKey := Def.taskDyn {
      // taskDyn because computeCacheKey returns a task built from the component tasks.
      CacheKeyTasks.computeCacheKey((Keys.test / CachedTasks.taskCacheKeyComponents).value)
    }.value
  )

  /**
   * `testOnly` and `testQuick` get identical settings, scoped to their own key.
   */
  private val testOnlySettings: Seq[Def.Setting[_]] = inputTestSettings(Keys.testOnly)
  private val testQuickSettings: Seq[Def.Setting[_]] = inputTestSettings(Keys.testQuick)

  /**
   * Settings for the input test tasks `testOnly` and `testQuick`.
   */
  private def inputTestSettings(key: InputKey[Unit]): Seq[Def.Setting[_]] = List(
    key / develocityCacheEntryVersion := 3,
    key := inputTestTask(key).evaluated,
    key / CachedTasks.inputTaskCacheKey := InputTask.createDyn(testParser)(Def.task {
      // Each component is turned into a hashable task with the raw input, so argument-dependent
      // components hash the same arguments the user typed; the key is returned paired with that
      // input.
      val components = (key / CachedTasks.inputTaskCacheKeyComponents).value
      val state = Keys.state.value
      (input: (String, (Seq[String], Seq[String]))) => input match {
        case (in, _) =>
          CacheKeyTasks.computeCacheKey(components.map(_.toHashableTask(state, in)))
            .map(cacheKey => (cacheKey, in))
      }
    }).evaluated,
    key / CachedTasks.inputTaskCacheKeyComponents := Seq(
      filteredTests.taskValue,
      OptionalKeys.optional(Keys.loadedTestFrameworks).mapDefined(_.keys.toSeq.sortBy(_.##)).taskValue,
      (key / fullTestExecution).inputTaskValue,
      (fullClasspath / sbt.nio.Keys.outputFileStamps).taskValue,
      OptionalKeys.optional(Keys.testForkedParallel).required.taskValue,
      Keys.javaOptions.taskValue,
      OptionalKeys.optional(Keys.classLoaderLayeringStrategy).required.taskValue,
      OptionalKeys.optional(Keys.name).required.taskValue,
      OptionalKeys.optional(key / develocityCacheEntryVersion).required.taskValue
    ),
    key / fullTestExecution := InputTask.createDyn(testParser)(Def.task {
      // Starts from `test / testExecution`, not the key-scoped one, and adds the parsed test
      // selection and framework options.
      val execution = (Keys.test / Keys.testExecution).?.value
      (input: (String, (Seq[String], Seq[String]))) => input match {
        case (_, options) =>
          filteredExecution(key, execution.getOrElse(defaultExecution), Some(options))
      }
    }).evaluated
  )

  private def discoveredTestFrameworks: Def.Initialize[Task[DiscoveredTestFrameworks]] =
    ifConfiguredElse(
      () => Def.task {
        // With grouping present, frameworks are mapped from the groups and loaded frameworks;
        // otherwise the fallback `TestPolicyMapper.getRoutes` is used.
        TestPolicyMapper.buildMapping(Keys.testGrouping.value.toList, Keys.loadedTestFrameworks.value.values.toList)
      },
      () => Def.task(TestPolicyMapper.getRoutes)
    )

  private def develocityListeners(contextAccess: ContextAccess): Def.Initialize[Task[List[DvTestReportListener]]] =
    ifConfiguredElse[List[DvTestReportListener]](
      () => Def.task {
        // The task and extra axes are Zero, so the listener is tied to project and configuration
        // rather than to a task.
        val scope = Scope(Select(Keys.thisProjectRef.value), Select(Keys.configuration.value: ConfigKey), Zero, Zero)
        new DvTestReportListener(contextAccess, testFrameworks.value, retryState.value, scope) :: Nil
      },
      () => Def.task(Nil)
    )

  private def executeTestsTask: Def.Initialize[Task[Tests.Output]] =
    whenConfigured(() => Def.taskDyn {
      // The start time is captured when the dynamic task body runs, and the duration function
      // measures from it.
      val start = System.currentTimeMillis()
      // Passed as a task rather than its value, leaving evaluation to CachedTasks.
      val cacheKey = (Keys.test / CachedTasks.taskCacheKey).toTask
      val logger = Keys.streams.value.log
      val retry = testRetry.value
      // The report returned by `cached` is passed through `retryOutput` before becoming the task's
      // Tests.Output.
      CachedTasks.cached(
        cacheKey,
        Def.taskDyn {
          val frameworks = testFrameworks.value
          // Empty input because `test` takes no arguments, the same input used for its cache key
          // component.
          val execution = (Keys.test / fullTestExecution).toTask("").value
          // Only warns; tests still run without the listener.
          warnIfNoListener(Keys.testListeners.value, logger)
          TestRunner.run(Keys.configuration.value / Keys.test, execution, retry, frameworks)
        },
        () => Duration.ofMillis(System.currentTimeMillis() - start),
        (report: IncrementalTestOutput) => reportPassed(report),
        TestArtifactTypes.ScoverageMeasurements,
        restoreScoverageData(scoverageDataDir.value),
        TestCaching.cacheOptions
      ).map(report => retryOutput(report, retry, logger))
    })

  // Replaces the scoverage measurements in the data directory with the ones restored from the cache
  private def restoreScoverageData(scoverageDataDir: Option[File]): CacheArtifacts.Restored => Unit =
    artifacts =>
      // Nothing happens when no data directory is known, and empty restored files are skipped.
      scoverageDataDir.foreach { dataDir =>
        artifacts.files(TestArtifactTypes.ScoverageMeasurements.name)
          .filter(file => CachedTasks.isNonEmptyFile(file))
          .foreach { scoverageMeasurements =>
            // Existing measurement files are removed first, so measurements already in the
            // directory do not mix with the restored set.
            if (dataDir.exists()) {
              dataDir.glob(ScoverageOptions.measurementsFilter).get().foreach(file => IO.delete(file))
            }
            IO.unzip(scoverageMeasurements, dataDir)
          }
      }

  /**
   * Runs the cached test run, applies the flaky policy, then hands the output to
   * `testResultLogger` under the displayed scoped key.
   */
  private def inputTestTask(key: InputKey[Unit]): Def.Initialize[InputTask[Unit]] = Def.inputTask {
    val report = cachedInputTestRun(key).evaluated
    val retry = testRetry.value
    val s = Keys.state.value
    val taskName = Project.showContextKey(s).show(Keys.resolvedScoped.value)
    Keys.testResultLogger.value.run(s.log, retryOutput(report, retry, Keys.streams.value.log), taskName)
  }

  /**
   * Configured means `testGrouping` is defined in the scope; the branches are thunks, so only the
   * chosen initializer is built.
   */
  private def ifConfiguredElse[T](ifConfigured: () => Def.Initialize[Task[T]], ifNot: () => Def.Initialize[Task[T]]): Def.Initialize[Task[T]] =
    Def.taskDyn {
      Keys.testGrouping.?.value match {
        case Some(_) => ifConfigured()
        case None    => ifNot()
      }
    }

  private def cachedInputTestRun(key: InputKey[_]) = {
    val start = System.currentTimeMillis()
    CachedTasks.cached(
      key / CachedTasks.inputTaskCacheKey,
      InputTask.createDyn(Def.toIParser(key / fullTestExecution))(Def.task {
        val taskStreams = Keys.streams.value
        val frameworks = testFrameworks.value
        val listeners = Keys.testListeners.value
        (execution: Task[Tests.Execution]) =>
          whenConfigured(() => {
            val logger = taskStreams.log
            warnIfNoListener(listeners, logger)
            Def.taskDyn {
              TestRunner.run(key, execution.value, testRetry.value, frameworks)
            }
          })
      }),
      () => Duration.ofMillis(System.currentTimeMillis() - start),
      (report: IncrementalTestOutput) => reportPassed(report),
      TestArtifactTypes.ScoverageMeasurements,
      Def.task(restoreScoverageData(scoverageDataDir.value)),
      TestCaching.cacheOptions
    )
  }

  private def whenConfigured[T](ifConfigured: () => Def.Initialize[Task[T]]): Def.Initialize[Task[T]] =
    ifConfiguredElse(ifConfigured, () => notConfiguredTask[T])

  /**
   * Fails at run time with the displayed key instead of running tests.
   */
  private def notConfiguredTask[T]: Def.Initialize[Task[T]] =
    Def.task {
      val key = Project.showContextKey(Keys.state.value).show(Keys.resolvedScoped.value)
      throw new MessageOnlyException(
        s"""The task `$key` is not fully configured.
         |Refer to sbt's documentation to complete its setup.""".stripMargin
      )
    }

  /**
   * `attempt` above 1 with a pass means retries were needed. For example, attempt 2 Passed under
   * Fail logs errors and returns the output with `overall` set to Failed; under DoNotFail it only
   * warns. Any other result or a first-attempt pass is returned unchanged.
   */
  private def retryOutput(report: IncrementalTestOutput, retryConfiguration: TestRetry, logger: Logger): Tests.Output = {
    val policy = retryConfiguration.flakyTestPolicy
    // Passed, but not on the first run: some tests are flaky
    if (report.result == TestResult.Passed && report.attempt != 1) {
      policy match {
        case FlakyTestPolicy.DoNotFail =>
          logger.warn("All tests passed after retry, indicating that some tests are flaky.")
          report.output
        case FlakyTestPolicy.Fail =>
          logger.error("All tests passed after retry, indicating that some tests are flaky.")
          logger.error("This build is configured to reject flaky tests.")
          report.output.copy(overall = TestResult.Failed)
      }
    } else {
      report.output
    }
  }

  /**
   * Predicate given to `cached`: true only for a Passed result.
   */
  private def reportPassed(report: IncrementalTestOutput): Boolean =
    report.result == TestResult.Passed

  private def warnIfNoListener(listeners: Seq[TestReportListener], logger: Logger): Unit = {
    // Checked by type, so a build that reassigns `testListeners` and drops the Develocity listener
    // gets this warning.
    if (!listeners.exists(_.isInstanceOf[DvTestReportListener])) {
      logger.warn(
        """Couldn't find Develocity test listener in the list of registered listeners.
          |Test events won't be reported and test won't be retried.
          |Check that `testListeners` is not directly assigned in your build. You can append your reporter with += instead.""".stripMargin)
    }
  }

  // Adds the selected tests as a filter and the framework options as an argument to the execution
  private def filteredExecution(key: Scoped, exec: Tests.Execution, userOptions: Option[(Seq[String], Seq[String])]): Def.Initialize[Task[Tests.Execution]] =
    // Without parsed options the execution is unchanged. Otherwise the key's `testFilter` applied
    // to the selected names becomes a Filters option, and the framework options become an
    // Argument; both are put ahead of the existing options, e.g. selected `*Spec` with `-v` gives
    // Filters, then Argument("-v"), then the old options.
    Def.taskDyn {
      userOptions match {
        case None => Def.task(exec)
        case Some((selected, frameworkOptions)) =>
          Def.task {
            val filter = (key / Keys.testFilter).value
            exec.copy(options = Tests.Filters(filter(selected)) +: Tests.Argument(frameworkOptions: _*) +: exec.options)
          }
      }
    }
}
