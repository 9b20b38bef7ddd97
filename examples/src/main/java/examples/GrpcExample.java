/*
 * Starts a plaintext and a TLS gRPC test server and puts both in one protocol under the names
 * plain and tls. It then runs five unary calls followed by server, client and bidirectional stream
 * steps in one chain for a single virtual user. Each request picks its server by name. Values
 * saved by checks and stream callbacks are printed from the final session, along with whether it
 * failed.
 */
package examples;

import static io.gatling.javaapi.grpc.GrpcDsl.*;

import io.gatling.javaapi.core.ChainBuilder;
import io.gatling.javaapi.core.Runner;
import io.gatling.javaapi.grpc.GrpcBidirectionalStreamingServiceBuilder;
import io.gatling.javaapi.grpc.GrpcClientStreamingServiceBuilder;
import io.gatling.javaapi.grpc.GrpcProtocolBuilder;
import io.gatling.javaapi.grpc.GrpcServerStreamingServiceBuilder;
import io.grpc.Status;

import java.time.Duration;

import stubs.GrpcTestServer;

/** Unary calls and the three kinds of streams against the stand-in gRPC server, plaintext and TLS. */
public final class GrpcExample {

  public static void main(String[] args) {
    // Try-with-resources closes both servers after the run, in reverse order of opening, even when
    // an exception is thrown.
    try (GrpcTestServer plain = GrpcTestServer.start(false); GrpcTestServer tls = GrpcTestServer.start(true)) {
      // The configuration names given here are the ones later requests select with
      // serverConfiguration(...). The plain one adds an x-client ASCII header with value example.
      // The tls one trusts the certificate file the test server exposes.
      GrpcProtocolBuilder protocol = grpc.serverConfigurations(
          grpc.serverConfiguration("plain").forAddress("localhost", plain.port()).usePlaintext()
              .asciiHeader("x-client").value("example"),
          grpc.serverConfiguration("tls").forAddress("localhost", tls.port())
              .useCustomCertificateTrustManager(GrpcTestServer.certificateFile().getPath()));

      // Order matters here: the second call's name, request body and x-trace header all read
      // tlsGreeting. That attribute exists only after the first call's response check has saved
      // it, and each #{tlsGreeting} is resolved from the session when its call runs.
      ChainBuilder unary = ChainBuilder.EMPTY.exec(
          grpc("Hello over TLS").unary(GrpcTestServer.Unary()).serverConfiguration("tls")
              .send("TLS")
              .check(response((String message) -> message).saveAs("tlsGreeting")),
          grpc("Hello after #{tlsGreeting}").unary(GrpcTestServer.Unary()).serverConfiguration("plain")
              .send(session -> session.getString("tlsGreeting").length() + " chars")
              .asciiHeader("x-trace").valueEL("#{tlsGreeting}")
              .check(
                  statusCode().is(Status.Code.OK),
                  asciiHeader("x-client").is("example"),
                  asciiTrailer("x-trace").saveAs("trace echoed"),
                  response((String message) -> message).saveAs("greeting")),
          grpc("Wrong status").unary(GrpcTestServer.Unary()).serverConfiguration("plain").send(""),
          grpc("Failed check").unary(GrpcTestServer.Unary()).serverConfiguration("plain").send("Bob")
              .check(response((String message) -> message).is("Hello, Alice!")),
          grpc("Missed deadline").unary(GrpcTestServer.Unary()).serverConfiguration("plain").send("sleep:1000")
              .deadlineAfter(Duration.ofMillis(300)));

      // Each stream builder is declared once and reused, so that start, send, halfClose and await
      // steps built from it refer to the same stream and share the check given here.
      GrpcServerStreamingServiceBuilder<String, String> split =
          grpc("Split").serverStream(GrpcTestServer.ServerStream()).serverConfiguration("plain")
              .messageRequestName("Split part")
              .check(response((String part) -> part).saveAs("lastPart"));
      GrpcClientStreamingServiceBuilder<String, String> join =
          grpc("Join").clientStream(GrpcTestServer.ClientStream()).serverConfiguration("plain")
              .messageResponseTimePolicy(MessageResponseTimePolicy.FromLastMessageSent)
              .check(response((String joined) -> joined).saveAs("joined"));
      GrpcBidirectionalStreamingServiceBuilder<String, String> upper =
          grpc("Upper").bidiStream(GrpcTestServer.Bidi()).serverConfiguration("plain")
              .check(response((String word) -> word).saveAs("lastUpper"));
      // Steps run in sequence. The server stream is sent and awaited before join.send reads
      // lastPart. The client and bidi streams each go start, send, halfClose, then await.
      ChainBuilder streams = ChainBuilder.EMPTY.exec(
          split.send("a,b,c"),
          split.awaitStreamEnd(),
          join.start(),
          join.send("x"),
          join.send(session -> session.getString("lastPart")),
          join.halfClose(),
          join.awaitStreamEnd((main, forked) -> main.set("joined", forked.getString("joined"))),
          upper.start(),
          upper.send("foo"),
          upper.send("bar"),
          upper.halfClose(),
          upper.awaitStreamEndAndProcessUnmatchedMessages((messages, session) ->
              session.set("upper", messages.stream().map(m -> m.message()).toList())));

      // Both chains run in one virtual user with the protocol. Runner.run gives back the final
      // session, in which any key never saved prints as null.
      Runner.Result result = Runner.run(ChainBuilder.EMPTY.exec(unary, streams), protocol);
      System.out.println("Saved values:");
      for (String key : new String[] {"tlsGreeting", "greeting", "trace echoed", "lastPart", "joined", "lastUpper", "upper"}) {
        System.out.println("  " + key + " = " + result.session().get(key));
      }
      System.out.println("Session failed: " + result.session().isFailed());
    }
  }
}
