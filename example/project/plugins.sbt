resolvers += Resolver.mavenLocal

addSbtPlugin("com.torronix" % "sbt-develocity" % sys.props.getOrElse("plugin.version", "1.0.0-SNAPSHOT"))
