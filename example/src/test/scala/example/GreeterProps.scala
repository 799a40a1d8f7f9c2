package example

import java.io.File

import org.scalacheck.{Prop, Properties}

object GreeterProps extends Properties("GreeterProps") {
  property("greetsAnyone") = Prop.forAll((name: String) => Greeter.greet(name).contains(name))

  // With -Dexample.flaky=true, fails on its first run in a build (until `clean`) and passes on the next.
  property("flaky") = Prop.forAll { (_: Unit) =>
    !sys.props.get("example.flaky").contains("true") || !new File("target/example-flaky-failed").createNewFile()
  }
}
