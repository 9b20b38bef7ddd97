/*
 * Calls the Java blocking HTTP client against HttpTestServer, which answers with the method, path
 * and query, a newline and the request body. It uses the "status" query parameter as the response
 * status and echoes request headers. It covers a full request, null maps and body, and the
 * rejection of a null url or method.
 */
package io.gatling.javaapi.http.blocking

import java.nio.charset.StandardCharsets.UTF_8

import io.gatling.javaapi.http.blocking.GatlingBlockingHttpClient.Request
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import stubs.HttpTestServer

class GatlingBlockingHttpClientTest {

  @Test
  def sendsRequestAndReturnsResponse(): Unit = {
    val server = HttpTestServer.start()
    try {
      // The "status" query parameter makes the server reply 201, and "x-id" is echoed as a
      // response header.
      val request = new Request(s"http://localhost:${server.port}/items", java.util.Map.of("status", "201"), "POST", java.util.Map.of("x-id", "7"), "hi".getBytes(UTF_8))
      val response = new GatlingBlockingHttpClient().send(request)
      assertEquals(201, response.statusCode)
      assertEquals("7", response.headers.get("x-id"))
      assertEquals("POST /items?status=201\nhi", new String(response.body, UTF_8))
      // Timestamps are epoch millis, so the start is positive and never after the end.
      assertTrue(response.startTimestamp > 0 && response.startTimestamp <= response.endTimestamp)
    } finally server.close()
  }

  @Test
  def acceptsNullMapsAndBody(): Unit = {
    val server = HttpTestServer.start()
    try {
      // Null query params, headers and body are sent as empty, so the echo is just "GET /" and a
      // newline.
      val response = new GatlingBlockingHttpClient().send(new Request(s"http://localhost:${server.port}/", null, "GET", null, null))
      assertEquals("GET /\n", new String(response.body, UTF_8))
    } finally server.close()
  }

  @Test
  def refusesRequestWithoutUrlOrMethod(): Unit = {
    val client = new GatlingBlockingHttpClient()
    val noUrl = assertThrows(classOf[IllegalArgumentException], () => client.send(new Request(null, null, "GET", null, null)))
    // The messages come from Scala's require, which adds the "requirement failed: " prefix.
    assertEquals("requirement failed: request url can't be null", noUrl.getMessage)
    val noMethod = assertThrows(classOf[IllegalArgumentException], () => client.send(new Request("http://localhost/", null, null, null, null)))
    assertEquals("requirement failed: request method can't be null", noMethod.getMessage)
  }
}
