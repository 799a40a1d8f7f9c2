// The README's example build. The server URL comes from -Dexample.server.url (default: loopback; empty: none).
import com.torronix.develocity.agent.sbt.api.configuration.Publishing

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
    buildCache = previous.buildCache.copy(local = previous.buildCache.local.copy(enabled = true))
  )
}

lazy val root = (project in file("."))
  .settings(
    name := "example",
    libraryDependencies += "com.github.sbt" % "junit-interface" % "0.13.3" % Test
  )
