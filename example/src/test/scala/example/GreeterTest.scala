package example

import org.junit.Assert.assertEquals
import org.junit.Test

class GreeterTest {
  @Test def greetsByName(): Unit = assertEquals("Hello, sbt!", Greeter.greet("sbt"))

  // Fails when the build is run with -Dexample.fail=true.
  @Test def failsOnRequest(): Unit = assertEquals("false", sys.props.getOrElse("example.fail", "false"))

  // Takes as long as -Dexample.sleepMillis says, so that a build can be cancelled meanwhile.
  @Test def waitsOnRequest(): Unit = Thread.sleep(sys.props.getOrElse("example.sleepMillis", "0").toLong)
}
