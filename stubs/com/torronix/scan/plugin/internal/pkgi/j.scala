// Stand-in for the outside upload defaults value.
package com.torronix.scan.plugin.internal.pkgi

import com.torronix.scan.plugin.internal.agent.tool.AgentToolDefaults

object j {
  val a: AgentToolDefaults = AgentToolDefaults.get
}
