/*
 * Starts a local HTTP test server, then runs one chain whose session function makes a blocking GET
 * and then a POST to /items with the client from httpBlocking(). It stores the status codes, the
 * bodies and the GET response's x-trace header in the session, and prints them from the final
 * session that Runner.run returns.
 */
package examples;

import static io.gatling.javaapi.http.blocking.HttpBlockingDsl.httpBlocking;

import io.gatling.javaapi.core.ChainBuilder;
import io.gatling.javaapi.core.Runner;
import io.gatling.javaapi.core.Session;
import io.gatling.javaapi.http.blocking.GatlingBlockingHttpClient;
import io.gatling.javaapi.http.blocking.HttpBlockingDsl;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import stubs.HttpTestServer;

/** Sends a GET and a POST from a session function, then prints what was saved in the session. */
public final class BlockingHttpExample {

  public static void main(String[] args) {
    HttpTestServer server = HttpTestServer.start();
    try {
      String baseUrl = "http://localhost:" + server.port();
      // The same http object wraps the session function through exec and supplies the client used
      // inside it. Each send returns its Response before the next line runs, so the POST starts
      // only after the GET is done.
      HttpBlockingDsl.HttpBlocking http = httpBlocking();

      ChainBuilder chain = http.exec(session -> {
        GatlingBlockingHttpClient.Response get = http.client().send(new GatlingBlockingHttpClient.Request(
            baseUrl + "/items", Map.of("page", "1"), "GET", Map.of("x-trace", "abc"), null));
        GatlingBlockingHttpClient.Response post = http.client().send(new GatlingBlockingHttpClient.Request(
            baseUrl + "/items", Map.of("status", "201"), "POST", Map.of("Content-Type", "text/plain"),
            "new item".getBytes(StandardCharsets.UTF_8)));
        // The session is immutable, so each set returns a new one, and only the returned chain of
        // sets reaches later steps. Byte bodies are decoded as UTF-8 so they are stored as
        // strings.
        return session
            .set("getStatus", get.statusCode())
            .set("getBody", new String(get.body(), StandardCharsets.UTF_8))
            .set("traceHeader", get.headers().get("x-trace"))
            .set("postStatus", post.statusCode())
            .set("postBody", new String(post.body(), StandardCharsets.UTF_8));
      });

      // Runner.run executes the chain for one virtual user and gives back its final session.
      // getString turns each stored value, including the int status codes, into text, and gives
      // null for a key that was never set.
      Session session = Runner.run(chain).session();
      System.out.println("failed: " + session.isFailed());
      System.out.println("GET status: " + session.getString("getStatus"));
      System.out.println("GET x-trace: " + session.getString("traceHeader"));
      System.out.println("GET body: " + session.getString("getBody"));
      System.out.println("POST status: " + session.getString("postStatus"));
      System.out.println("POST body: " + session.getString("postBody"));
    } finally {
      // Placed in finally so that close runs even when the run or a print throws.
      server.close();
    }
  }
}
