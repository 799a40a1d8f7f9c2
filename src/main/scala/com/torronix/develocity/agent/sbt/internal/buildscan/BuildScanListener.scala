/*
 * Defines the start, command-completed and end callbacks for a build scan, with an active
 * implementation that forwards them to a BuildScanListener2 on a message bus and a no-op one that
 * ignores them. BuildResultClassifier turns an outcome into Successful, Failed or Cancelled for
 * onEnd.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import java.util.concurrent.ExecutionException

import com.torronix.develocity.agent.sbt.internal.DevelocitySbtState
import com.torronix.develocity.agent.sbt.internal.listeners.{BuildScanEnd, BuildScanStart, CommandCompleted, SbtMessageBus}
import com.torronix.develocity.agent.sbt.internal.buildscan.BuildScanListener.BuildResultClassifier.{Cancelled, Failed}
import com.torronix.develocity.agent.sbt.internal.buildscan.BuildScanListener.BuildResult
import com.torronix.develocity.agent.sbt.internal.scan.BuildScanListener2
import sbt.{Incomplete, State}

private[buildscan] trait BuildScanListener {
  def onStart(): Unit

  def onCommandCompleted(maybeFailure: Option[Throwable]): Unit

  def onEnd(result: BuildResult): Unit
}

private[buildscan] object BuildScanListener {

  sealed trait BuildResult

  object BuildResultClassifier {

    case object Successful extends BuildResult

    case object Failed extends BuildResult

    case object Cancelled extends BuildResult

    /**
     * An error counts as Cancelled when its class is named sbt.Cancelled, or when it is an
     * ExecutionException wrapping an Incomplete whose message is exactly Some("cancelled"). Any
     * other error is Failed, such as an ExecutionException wrapping an Incomplete with
     * Some("timeout").
     */
    def classify(previousState: DevelocitySbtState, result: Either[Throwable, State]): BuildResult = {
      result match {
        case Left(e) =>

          val isCancelled = e match {
            case _ if e.getClass.getName == "sbt.Cancelled" => true
            case ee: ExecutionException => ee.getCause match {
              case inc: Incomplete if inc.message == Some("cancelled") => true
              case _ => false
            }
            case _ => false
          }

          if (isCancelled)
            Cancelled
          else
            Failed
        case Right(state) =>

          // A returned state is still Failed when advancing the previous DevelocitySbtState with
          // it yields a failure.
          val newState = previousState.advance(state)

          if (newState.isFailure) {
            Failed
          }
          else {
            Successful
          }
      }
    }
  }

  /**
   * A [[BuildScanListener]] that publishes the build scan
   *
   * @param listener the action based listener
   * @param messageBus the message bus to subscribe the listener to
   */
  class ActiveBuildScanListener(listener: BuildScanListener2, messageBus: SbtMessageBus) extends BuildScanListener {

    private var subscription: AnyRef = _

    /**
     * BuildScanStart is sent before subscribing, and the subscription handle is kept so onEnd can
     * unsubscribe it.
     */
    override def onStart(): Unit = {
      listener.send(BuildScanStart)

      subscription = messageBus.subscribe(listener)
      listener.onStop()
    }

    override def onCommandCompleted(maybeFailure: Option[Throwable]): Unit = listener.send(CommandCompleted(maybeFailure))

    /**
     * BuildScanEnd is flagged only for Failed, and publishing is flagged cancelled only for
     * Cancelled. close runs in the finally block even if an earlier step throws.
     */
    override def onEnd(result: BuildResult): Unit = {
      try {
        listener.markBuildEnded()
        listener.send(BuildScanEnd(result == Failed))

        messageBus.unsubscribe(subscription)
        listener.onStart()
        listener.publishScan(result == Cancelled)
      } finally {
        listener.close()
      }
    }
  }

  /**
   * A [[BuildScanListener]] that does nothing
   */
  object NoOpBuildScanListener extends BuildScanListener {
    override def onStart(): Unit = ()

    override def onCommandCompleted(maybeFailure: Option[Throwable]): Unit = ()

    override def onEnd(result: BuildResult): Unit = ()
  }

}
