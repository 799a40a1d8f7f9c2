package sbt.gradle.develocity

import sbt.std.Transform
import sbt.{Completed, CompletionService, Execute, ExecuteProgress, Result, Task}

/** Runs a task graph with sbt's own engine, for tests. */
object TaskRunner {
  def run[T](task: Task[T]): Result[T] = {
    val (service, shutdown) = CompletionService[Task[_], Completed](1)
    val execute = new Execute[Task](Execute.config(false), Execute.noTriggers, ExecuteProgress.empty[Task])(Transform(Transform.DummyTaskMap(Nil)))
    try execute.run(task)(service) finally shutdown()
  }
}
