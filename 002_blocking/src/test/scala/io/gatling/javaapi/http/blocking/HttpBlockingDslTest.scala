/*
 * Runs httpBlocking.exec chains through Runner, checking that the session returned by the function
 * becomes the next session and that a thrown exception fails the session.
 */
package io.gatling.javaapi.http.blocking

import java.nio.charset.StandardCharsets.UTF_8

import io.gatling.javaapi.core.Runner
import io.gatling.javaapi.http.blocking.GatlingBlockingHttpClient.Request
import io.gatling.javaapi.http.blocking.HttpBlockingDsl.httpBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import stubs.HttpTestServer

class HttpBlockingDslTest {

  @Test
  def functionSessionGoesOn(): Unit = {
    val server = HttpTestServer.start()
    try {
      val http = httpBlocking
      // The function sends a request with the same HttpBlocking's client and stores the status and
      // echoed body in the returned session.
      val chain = http.exec { session =>
        val response = http.client.send(new Request(s"http://localhost:${server.port}/a", null, "GET", null, null))
        session.set("status", response.statusCode).set("body", new String(response.body, UTF_8))
      }
      val session = Runner.run(chain).session
      assertFalse(session.isFailed)
      assertEquals(200, session.get[Int]("status"))
      assertEquals("GET /a\n", session.getString("body"))
    } finally server.close()
  }

  @Test
  def throwingFunctionFailsSession(): Unit = {
    // A checked IOException thrown inside the function doesn't escape Runner.run; it marks the
    // session as failed.
    val session = Runner.run(httpBlocking.exec(_ => throw new java.io.IOException("boom"))).session
    assertTrue(session.isFailed)
  }
}
