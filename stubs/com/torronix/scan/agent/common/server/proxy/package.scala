// Stand-in: the proxy settings name the collected system property type.
package com.torronix.scan.agent.common.server

package object proxy {
  type SystemProperty = com.torronix.scan.agent.common.connection.sysprops.SystemProperty
}
