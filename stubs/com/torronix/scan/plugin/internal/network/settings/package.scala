// Stand-in: the network settings package names the connection settings builder.
package com.torronix.scan.plugin.internal.network

package object settings {
  type ConnectionSettingsBuilder = com.torronix.scan.plugin.internal.connection.settings.ConnectionSettingsBuilder
  val ConnectionSettingsBuilder: com.torronix.scan.plugin.internal.connection.settings.ConnectionSettingsBuilder.type =
    com.torronix.scan.plugin.internal.connection.settings.ConnectionSettingsBuilder
}
