// Stand-in for the outside build-scan event model: the result of the agent's check-in with the server.
package com.torronix.scan.eventmodel.sbt.servercallback

import java.lang.{Long => JLong}

/** Either edge is set (check-in succeeded) or failureId (the stored exception's id). */
final case class SbtBuildAgentCheckInFinished_1_0(edge: SbtEdge_1_0, failureId: JLong)
final case class SbtEdge_1_0(name: String, address: String, location: String)
