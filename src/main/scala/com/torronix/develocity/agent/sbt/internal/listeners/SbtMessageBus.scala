package com.torronix.develocity.agent.sbt.internal.listeners

import java.util.concurrent.CopyOnWriteArrayList

import com.torronix.scan.plugin.internal.concurrent.Worker
import com.torronix.scan.plugin.internal.events.time.{BuildClock, Timestamp}
import sbt.util.Logger

import scala.util.control.NonFatal

/** Receives messages on the thread that publishes them. */
trait BasicActor[-T] {
  def receive(msg: T): Unit
}

/**
 * Handles messages in order on its own worker thread. Each message carries when and on which
 * thread it was sent, and whether that thread is the build's main thread: the thread that called
 * onStop, until onStart is called.
 */
abstract class WorkerActor(clock: BuildClock) {
  val worker: Worker = new Worker

  @volatile private var mainThread: Thread = _

  def process(msg: Object, info: WorkerActor.Info): Unit

  def send(msg: AnyRef): Unit = {
    val thread = Thread.currentThread
    val info = WorkerActor.Info(clock.now(), thread, thread eq mainThread)
    worker.execute(() =>
      try process(msg, info)
      catch {
        case NonFatal(e) => System.err.println(s"$this failed to process $msg: $e")
      })
  }

  def onStop(): Unit = mainThread = Thread.currentThread

  def onStart(): Unit = mainThread = null
}

object WorkerActor {
  final case class Info(timestamp: Timestamp, thread: Thread, isMainThread: Boolean)
}

/** Delivers each published message to every subscribed actor; a failing actor does not stop the others. */
class SbtMessageBus(logger: Logger) {
  private val subscribers = new CopyOnWriteArrayList[AnyRef]

  /** Subscribes a BasicActor or a WorkerActor; the result unsubscribes it. */
  def subscribe(actor: AnyRef): AnyRef = {
    val subscription = new SbtMessageBus.Subscription(actor)
    subscribers.add(subscription)
    subscription
  }

  def unsubscribe(subscription: AnyRef): Unit = subscribers.remove(subscription)

  def publish(msg: SbtMessage): Unit = subscribers.forEach {
    // an actor unsubscribed by an earlier delivery of this message gets no more messages
    case subscription @ SbtMessageBus.Subscription(actor) if subscribers.contains(subscription) =>
      try actor match {
        case worker: WorkerActor => worker.send(msg)
        case basic: BasicActor[SbtMessage] @unchecked => basic.receive(msg)
      } catch {
        case NonFatal(e) =>
          logger.warn(s"Develocity: $actor failed on ${msg.getClass.getSimpleName}: $e")
          logger.trace(e)
      }
    case _ =>
  }
}

object SbtMessageBus {
  private final case class Subscription(actor: AnyRef)
}
