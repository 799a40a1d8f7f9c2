/*
 * Builds a greeting that embeds the given name, e.g. "Hello, sbt!".
 */
package example

object Greeter {
  def greet(name: String): String = s"Hello, $name!"
}
