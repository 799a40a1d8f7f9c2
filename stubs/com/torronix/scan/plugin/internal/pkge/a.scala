// Stand-in for the outside scan environment: where on a server scans are posted, and as what.
package com.torronix.scan.plugin.internal.pkge

final class a(val path: String, val contentType: String)

object a {
  val a: a = new a("scans", "text/plain; charset=UTF-8")
}
