/*
 * Checks once, by class lookup, whether sbt.ExecuteProgress2 exists. It picks
 * CommandProgressInitializer if the class exists, otherwise MissingProgressReporter.
 */
package com.torronix.develocity.agent.sbt.internal

private[sbt] object SbtProgressSupport {

  // Whether sbt.ExecuteProgress2 can be loaded in the running sbt version
  lazy val isExecuteProgressAvailable: Boolean = {
    detectExecuteProgress()
  }

  private def detectExecuteProgress(): Boolean = {
    try {
      Class.forName("sbt.ExecuteProgress2")
      true
    } catch {
      // Only a missing class counts as unavailable; any other exception propagates.
      case _: ClassNotFoundException => false
    }
  }

  lazy val getStrategy: SettingLookup = {
    if (isExecuteProgressAvailable) {
      CommandProgressInitializer
    } else {
      MissingProgressReporter
    }
  }
}
