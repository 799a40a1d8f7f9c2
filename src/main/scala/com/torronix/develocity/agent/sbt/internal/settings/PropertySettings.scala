package com.torronix.develocity.agent.sbt.internal.settings

import java.io.File
import java.net.URL
import java.time.Duration

/** Typed settings read from system properties. */
object PropertySettings {

  /** The first of its keys that is set wins; the others are deprecated names. */
  final class Setting[T](keys: Seq[String], parse: String => T) {
    def read(props: collection.Map[String, String]): Option[T] = keys.collectFirst { case k if props.contains(k) => parse(props(k).trim) }

    def get(props: collection.Map[String, String]): Option[T] = read(props)

    def getOrElse(props: collection.Map[String, String], default: () => T): T = read(props).getOrElse(default())
  }

  object Settings {
    private def setting[T](keys: Seq[String], parse: String => T): Setting[T] = {
      keys.drop(1).foreach(deprecated => SystemProperties.tags(deprecated) = keys.head)
      new Setting(keys, parse)
    }

    /** Set without a value, or to "true" (any case), is true. */
    def flag(keys: String*): Setting[Boolean] = setting(keys, v => v.isEmpty || v.equalsIgnoreCase("true"))

    def file(key: String): Setting[File] = setting(Seq(key), new File(_))

    def mapped[T](key: String, f: String => T): Setting[T] = setting(Seq(key), f)

    def mapped[T](key: String, deprecatedKey: String, f: String => T): Setting[T] = setting(Seq(key, deprecatedKey), f)

    /** ISO-8601, e.g. PT10S or P7D. */
    def duration(key: String): Setting[Duration] = setting(Seq(key), Duration.parse)

    def url(key: String): Setting[URL] = setting(Seq(key), new URL(_))

    def count(key: String): Setting[Int] = setting(Seq(key), _.toInt)
  }
}
