package io.gatling.javaapi.http.blocking

import io.gatling.http.blocking.GatlingBlockingHttpClient as ScalaGatlingBlockingHttpClient

object GatlingBlockingHttpClient {

  /**
   * A request to send. Url and method are mandatory; null query params, headers or body are sent as
   * empty.
   */
  final class Request(
      val url: String,
      val queryParams: java.util.Map[String, String],
      val method: String,
      val headers: java.util.Map[String, String],
      val body: Array[Byte]
  )

  /** A received response, with the epoch millis when sending started and when it ended. */
  final class Response(
      val startTimestamp: Long,
      val endTimestamp: Long,
      val statusCode: Int,
      val headers: java.util.Map[String, String],
      val body: Array[Byte]
  )
}

/** Blocking HTTP client for Java callers, backed by the Scala client. */
final class GatlingBlockingHttpClient {
  private val wrapped = new ScalaGatlingBlockingHttpClient

  /**
   * Sends the request and waits for the response.
   *
   * @throws IllegalArgumentException if the url or the method is null
   */
  def send(request: GatlingBlockingHttpClient.Request): GatlingBlockingHttpClient.Response =
    HttpConverters.toJava(wrapped.send(HttpConverters.toScala(request)))
}
