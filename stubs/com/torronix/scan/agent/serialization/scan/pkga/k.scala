// Stand-in for the outside event serialization: renders an event of the given class as its class
// name and its fields, e.g. SbtTaskStarted_1_0{taskId=3, threadIndex=0}.
package com.torronix.scan.agent.serialization.scan.pkga

import java.lang.reflect.{Field, Modifier}

object k {
  def b(eventClass: Class[_]): AnyRef => String = {
    val fields: Array[Field] = eventClass.getDeclaredFields.filterNot(f => Modifier.isStatic(f.getModifiers))
    fields.foreach(_.setAccessible(true))
    event => fields.map(f => f.getName + "=" + render(f.get(event))).mkString(eventClass.getSimpleName + "{", ", ", "}")
  }

  private def render(value: Any): String = value match {
    case null => "null"
    case bytes: Array[Byte] => bytes.map("%02x".format(_)).mkString
    case array: Array[_] => array.map(render).mkString("[", ", ", "]")
    case other => other.toString
  }
}
