/** Stand-in for the user's system under test: a loopback HTTP server that echoes what it receives. */
package stubs

import java.net.{ InetAddress, InetSocketAddress }
import java.nio.charset.StandardCharsets.UTF_8

import com.sun.net.httpserver.{ HttpExchange, HttpServer }

import scala.jdk.CollectionConverters.*

object HttpTestServer {
  def start(): HttpTestServer = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
    server.createContext("/", (exchange: HttpExchange) => handle(exchange))
    server.start()
    new HttpTestServer(server)
  }

  private val StatusParam = "(?:^|&)status=(\\d+)(?:&|$)".r.unanchored

  private def handle(exchange: HttpExchange): Unit =
    try {
      val uri = exchange.getRequestURI
      val query = Option(uri.getRawQuery)
      val requestBody = new String(exchange.getRequestBody.readAllBytes(), UTF_8)
      val text = s"${exchange.getRequestMethod} ${uri.getRawPath}${query.fold("")("?" + _)}\n$requestBody"
      val bytes = text.getBytes(UTF_8)

      val out = exchange.getResponseHeaders
      exchange.getRequestHeaders.asScala.foreach { case (name, values) =>
        if (name.toLowerCase.startsWith("x-")) out.put(name.toLowerCase, values)
      }
      out.set("Content-Type", "text/plain; charset=utf-8")

      val status = query.collect { case StatusParam(n) => n.toInt }.getOrElse(200)
      exchange.sendResponseHeaders(status, bytes.length.toLong)
      exchange.getResponseBody.write(bytes)
    } finally exchange.close()
}

final class HttpTestServer private (server: HttpServer) extends AutoCloseable {
  def port: Int = server.getAddress.getPort
  def close(): Unit = server.stop(0)
}
