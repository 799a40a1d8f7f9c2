// Stand-in: `b` is the connection settings builder (`b.a` its purposes, `.a(purpose)` its build).
package com.torronix.scan.plugin.internal.pkgk

import com.torronix.scan.plugin.internal.connection.settings.ConnectionSettingsBuilder

package object pkgc {
  type b = ConnectionSettingsBuilder
  val b: ConnectionSettingsBuilder.type = ConnectionSettingsBuilder
}
