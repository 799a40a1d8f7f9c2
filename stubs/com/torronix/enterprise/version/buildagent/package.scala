// Stand-in: other names under which the callers reach the sbt tool type.
package com.torronix.enterprise.version

package object buildagent {
  val BuildTool: BuildAgentToolType.type = BuildAgentToolType
  val BuildAgent: BuildAgentToolType.type = BuildAgentToolType
  val a: BuildAgentToolType.type = BuildAgentToolType
}
