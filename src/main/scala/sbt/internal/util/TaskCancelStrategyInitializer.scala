/*
 * Overrides sbt's task cancel strategy with a function of state that updates the shared plugin
 * context before picking a strategy.
 */
package sbt.internal.util

import com.torronix.develocity.agent.sbt.internal.{ContextAccess, SettingsInitializer}
import sbt.{Def, Keys, State, TaskCancellationStrategy}

object TaskCancelStrategyInitializer extends SettingsInitializer {

  override def initialize(contextAccess: ContextAccess): Seq[Def.Setting[_]] = Seq(
    Keys.taskCancelStrategy := {
      val enabled = Keys.cancelable.value
      (state: State) => {
        // Keeps the context's state current each time the strategy is resolved
        contextAccess.context.setState(contextAccess.context.getState.advance(state))
        // With cancelable false the state is still advanced, but Null is returned instead of a
        // ContextCancelStrategy.
        if (enabled) new ContextCancelStrategy(contextAccess)
        else TaskCancellationStrategy.Null
      }
    }
  )

}
