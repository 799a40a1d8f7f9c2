// Stand-in for the outside server: takes scan uploads, serves their links, build-cache entries,
// edge check-ins and daily-user reports, on 127.0.0.1, keeping what it receives in a directory.
package com.torronix.stubs.server

import java.io.File
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardOpenOption}
import java.util.{Base64, UUID}

import com.sun.net.httpserver.{HttpExchange, HttpServer}

object ServerStandIn {

  final class Running private[ServerStandIn] (server: HttpServer) {
    val port: Int = server.getAddress.getPort
    /** Without a trailing slash. */
    val url: String = s"http://127.0.0.1:$port"
    def stop(): Unit = server.stop(0)
  }

  /** Port 0 picks a free port. Cache requests need the credentials or the key when either is given. */
  def start(port: Int, dir: File, credentials: Option[(String, String)], accessKey: Option[String]): Running = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    val running = new Running(server)
    val bearer = accessKey.map("Bearer " + _)
    val basic = credentials.map { case (u, p) => "Basic " + Base64.getEncoder.encodeToString(s"$u:$p".getBytes(UTF_8)) }
    def file(parts: String*): File = { val f = parts.foldLeft(dir)(new File(_, _)); f.getParentFile.mkdirs(); f }
    def text(s: String) = s.getBytes(UTF_8)

    server.createContext("/", (ex: HttpExchange) => try {
      val (method, path) = (ex.getRequestMethod, ex.getRequestURI.getPath)
      val auth = Option(ex.getRequestHeaders.getFirst("Authorization"))
      def body = ex.getRequestBody.readAllBytes()
      val key = path.drop(path.indexOf('/', 1) + 1)
      val validKey = path.count(_ == '/') == 2 && key.matches("\\w[\\w.-]*")
      val (status, answer) = (method, path) match {
        case ("POST", "/scans") if auth.exists(a => !bearer.forall(_ == a)) => (401, text("access key refused"))
        case ("POST", "/scans") =>
          val id = UUID.randomUUID().toString.replace("-", "").take(16)
          Files.write(file("scans", id + ".txt").toPath, body)
          (201, text(s"${running.url}/s/$id"))
        case ("GET", "/scans") =>
          (200, text(Option(new File(dir, "scans").list()).getOrElse(Array.empty[String]).sorted.map(_.stripSuffix(".txt")).map(_ + "\n").mkString))
        case ("GET", p) if p.startsWith("/s/") =>
          val f = new File(new File(dir, "scans"), key + ".txt")
          if (validKey && f.isFile) (200, Files.readAllBytes(f.toPath)) else (404, text("no such scan"))
        case (_, p) if p.startsWith("/cache/") && (basic.nonEmpty || bearer.nonEmpty) && !auth.exists(a => basic.contains(a) || bearer.contains(a)) =>
          (401, text("credentials required"))
        case (_, p) if p.startsWith("/cache/") && !validKey => (400, text("bad cache key"))
        case ("GET", p) if p.startsWith("/cache/") =>
          val f = new File(new File(dir, "cache"), key)
          if (f.isFile) (200, Files.readAllBytes(f.toPath)) else (404, text("cache miss"))
        case ("PUT", p) if p.startsWith("/cache/") =>
          Files.write(file("cache", key).toPath, body)
          (201, Array.emptyByteArray)
        case ("POST", "/check-in") if bearer.nonEmpty && auth != bearer => (401, text("access key required"))
        case ("POST", "/check-in") => (200, text(s"address=${running.url}/\nname=edge-${running.port}\nlocation=127.0.0.1\n"))
        case ("POST", "/daily-users") =>
          Files.write(file("daily-users.log").toPath, text(new String(body, UTF_8).trim + "\n"), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
          (200, Array.emptyByteArray)
        case _ => (404, text("not found"))
      }
      println(s"$method $path -> $status")
      ex.sendResponseHeaders(status, if (answer.isEmpty) -1 else answer.length)
      if (answer.nonEmpty) ex.getResponseBody.write(answer)
    } finally ex.close())
    server.start()
    running
  }

  /** Arguments: <port> <dataDir> [--credentials user:password] [--access-key key] */
  def main(args: Array[String]): Unit = {
    if (args.length < 2) {
      System.err.println("usage: ServerStandIn <port> <dataDir> [--credentials user:password] [--access-key key]")
      sys.exit(2)
    }
    val options = args.drop(2).grouped(2).collect { case Array(k, v) => k -> v }.toMap
    val credentials = options.get("--credentials").map(c => (c.takeWhile(_ != ':'), c.dropWhile(_ != ':').drop(1)))
    val running = start(args(0).toInt, new File(args(1)), credentials, options.get("--access-key"))
    println(s"Server stand-in listening on ${running.url}, keeping data in ${args(1)}")
  }
}
