// Stand-in: the connection package reaches the server address under its own name.
package com.torronix.scan.agent.common

package object connection {
  type ServerAddress = com.torronix.scan.agent.common.server.ServerAddress
  val ServerAddress: com.torronix.scan.agent.common.server.ServerAddress.type = com.torronix.scan.agent.common.server.ServerAddress
}
