// Stand-in: the agent identity under its second name.
package com.torronix.scan.plugin.internal.agent

import com.torronix.enterprise.version.buildagent.BuildAgentToolType

package object id {
  type BuildAgentId = tool.AgentToolInfo

  object BuildAgentId {
    def forTool(toolType: BuildAgentToolType): BuildAgentId = tool.AgentToolInfo.of(toolType)
  }
}
