// Stand-in for the outside logging interfaces: the console a publisher talks to, and the log sink
// handed to outside clients.
package com.torronix.scan.plugin.internal.logging

import com.torronix.scan.plugin.internal.pkgg

trait LoggingController extends pkgg.d {
  def out(message: String): Unit
  def out(message: String, failure: Throwable): Unit
  def log(kind: LoggingController.MessageKind, message: String): Unit
  def warn(message: String): Unit
  def debug(message: String): Unit
  def debug(message: String, failure: Throwable): Unit
  def ansiEnabled: Boolean
  def interactive: Boolean

  override def a(message: String): Unit = out(message)
  override def b(message: String, failure: Throwable): Unit = out(message, failure)
}

object LoggingController {
  final class MessageKind private (name: String) {
    override def toString: String = name
  }

  object MessageKind {
    val Normal = new MessageKind("Normal")
    val Success = new MessageKind("Success")
    val SuccessHeader = new MessageKind("SuccessHeader")
    val Identifier = new MessageKind("Identifier")
    val Failure = new MessageKind("Failure")
    val FailureHeader = new MessageKind("FailureHeader")
    val Error = new MessageKind("Error")
  }
}

trait LogSink {
  def info(message: String): Unit
  def notice(message: String): Unit
  def warn(message: String): Unit
  def error(message: String): Unit
  def error(message: String, failure: Throwable): Unit
  def debug(message: String): Unit
}
