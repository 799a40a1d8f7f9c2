// The README's example build. The server URL comes from -Dexample.server.url (default: loopback).
ThisBuild / develocityConfiguration ~= { previous =>
  previous.copy(
    server = previous.server.copy(url = Some(url(sys.props.getOrElse("example.server.url", "http://127.0.0.1:5086")))),
    buildScan = previous.buildScan.copy(
      tags = Set("example"),
      links = Map("Sources" -> url("http://127.0.0.1/example")),
      values = Map("Team" -> "build")
    ),
    buildCache = previous.buildCache.copy(local = previous.buildCache.local.copy(enabled = true))
  )
}

lazy val root = (project in file("."))
  .settings(
    name := "example",
    libraryDependencies += "com.github.sbt" % "junit-interface" % "0.13.3" % Test
  )
