/*
 * Classifies an sbt test event as a failure only when its status is Failure or Error.
 */
package com.torronix.develocity.agent.sbt.internal.pkge
package pkge

import _root_.sbt.testing.Status.{ Error, Failure }
import _root_.sbt.testing._

object FailureFilter {

  def isFailure(event: Event): Boolean = event.status() match {
    case Failure | Error => true
    case _ => false
  }

}
