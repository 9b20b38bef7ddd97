/** Stand-in for an outside blocking HTTP client library, built on the JDK's `java.net.http.HttpClient`. */
package io.gatling.http.blocking

import java.net.URI
import java.net.URLEncoder
import java.net.http.{ HttpClient, HttpRequest, HttpResponse }
import java.nio.charset.StandardCharsets.UTF_8

import scala.jdk.CollectionConverters.*

object GatlingBlockingHttpClient {
  final case class Request(url: String, queryParams: Map[String, String], method: String, headers: Map[String, String], body: Array[Byte])
  final case class Response(startTimestamp: Long, endTimestamp: Long, statusCode: Int, headers: Map[String, String], body: Array[Byte])
}

final class GatlingBlockingHttpClient {
  import GatlingBlockingHttpClient.*

  private val client: HttpClient = HttpClient.newHttpClient()

  /** Sends the request synchronously; IO errors propagate as exceptions. */
  def send(request: Request): Response = {
    val uri =
      if (request.queryParams.isEmpty) request.url
      else {
        val query = request.queryParams
          .map { case (k, v) => URLEncoder.encode(k, UTF_8) + "=" + URLEncoder.encode(v, UTF_8) }
          .mkString("&")
        request.url + (if (request.url.contains("?")) "&" else "?") + query
      }
    val publisher =
      if (request.body == null || request.body.isEmpty) HttpRequest.BodyPublishers.noBody()
      else HttpRequest.BodyPublishers.ofByteArray(request.body)
    val builder = HttpRequest.newBuilder(URI.create(uri)).method(request.method, publisher)
    request.headers.foreach { case (k, v) => builder.header(k, v) }

    val start = System.currentTimeMillis()
    val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
    val end = System.currentTimeMillis()

    val headers = response.headers().map().asScala.iterator
      .filter { case (name, _) => name != ":status" }
      .map { case (name, values) => name -> values.asScala.mkString(",") }
      .toMap
    Response(start, end, response.statusCode(), headers, response.body())
  }
}
