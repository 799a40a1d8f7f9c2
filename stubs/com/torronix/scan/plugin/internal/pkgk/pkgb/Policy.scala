// Stand-in for the outside publish decision types: the build's publish policy, the user's answer,
// and the record of one publish attempt.
package com.torronix.scan.plugin.internal.pkgk.pkgb

object e {
  /** What the build configuration asks for. */
  final class a private (name: String) {
    override def toString: String = name
  }

  object a {
    val ALWAYS = new a("ALWAYS")
    val UNSPECIFIED = new a("UNSPECIFIED")
  }
}

object d {
  /** The user's answer to "publish?", e.g. from a system property. */
  final class a private (name: String) {
    override def toString: String = name
  }

  object a {
    val YES = new a("YES")
    val NO = new a("NO")
    val UNSPECIFIED = new a("UNSPECIFIED")
  }
}

/** The publish policy; publishing happens on a YES answer, or on no answer when the policy is ALWAYS. */
class b {
  @volatile private var current: e.a = e.a.UNSPECIFIED

  def a(policy: e.a): Unit = current = policy

  def policy: e.a = current

  def allows(answer: d.a): Boolean = answer == d.a.YES || (answer == d.a.UNSPECIFIED && current == e.a.ALWAYS)
}

/** One publish attempt, timed with the monotonic clock. */
final class c private (startNanos: Long) {
  def elapsedMillis: Long = (System.nanoTime() - startNanos) / 1000000
}

object c {
  def a(): c = new c(System.nanoTime())
}
