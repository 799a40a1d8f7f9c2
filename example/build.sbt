// The README's example build. The server URL comes from -Dexample.server.url (default: loopback; empty: none).
// -Dexample.testRetry=<maxRetries>[,<maxFailures>[,Fail]] turns test retry on; -Dexample.fork=true forks the tests.
import com.torronix.develocity.agent.sbt.api.configuration.{FlakyTestPolicy, Publishing, TestRetry}

ThisBuild / develocityConfiguration ~= { previous =>
  previous.copy(
    server = previous.server.copy(url = Some(sys.props.getOrElse("example.server.url", "http://127.0.0.1:5086")).filter(_.nonEmpty).map(url)),
    buildScan = previous.buildScan.copy(
      tags = Set("example"),
      links = Map("Sources" -> url("http://127.0.0.1/example")),
      values = Map("Team" -> "build"),
      // -Dexample.publishOnFailure publishes only scans of failed builds
      publishing = if (sys.props.contains("example.publishOnFailure")) Publishing.onlyIfFailed else previous.buildScan.publishing
    ),
    buildCache = previous.buildCache.copy(local = previous.buildCache.local.copy(enabled = true)),
    testRetry = sys.props.get("example.testRetry").map(_.split(',')).fold(previous.testRetry) { a =>
      TestRetry(a(0).toInt, a.lift(1).fold(0)(_.toInt), if (a.lift(2).contains("Fail")) FlakyTestPolicy.Fail else FlakyTestPolicy.DoNotFail)
    }
  )
}

lazy val root = (project in file("."))
  .settings(
    name := "example",
    Test / fork := sys.props.get("example.fork").contains("true"),
    Test / javaOptions ++= Seq("example.fail", "example.flaky").flatMap(k => sys.props.get(k).filter(_ => (Test / fork).value).map(v => s"-D$k=$v")),
    libraryDependencies ++= Seq(
      "com.github.sbt" % "junit-interface" % "0.13.3" % Test,
      "org.scalacheck" %% "scalacheck" % "1.18.1" % Test
    )
  )
