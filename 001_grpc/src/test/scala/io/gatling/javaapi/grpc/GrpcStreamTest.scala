/*
 * Drives server, client and bidirectional gRPC streams through the Java DSL against
 * GrpcTestServer, running each scenario with run(plainConfig) and asserting on the final session
 * and the logged requests. The small helpers build the streams used throughout: upper for a bidi
 * stream whose replies come back upper-cased, and split for a server stream that answers one
 * message per comma-separated part. pause blocks the virtual user so that replies can arrive
 * before the next step, and texts joins unmatched inbound messages into a session attribute. The
 * tests cover per-message checks, reconciling the forked stream session into the main one, the
 * unmatched-message buffer, response-time policies, user functions that throw, and steps on
 * streams that were never started or were cancelled.
 */
package io.gatling.javaapi.grpc

import java.util.{ List => JList }
import java.util.function.BiFunction

import scala.jdk.CollectionConverters._

import io.gatling.commons.validation._
import io.gatling.core.action.builder.SessionHookBuilder
import io.gatling.grpc.action.GrpcInboundMessage
import io.gatling.javaapi.core.{ ActionBuilder, Session }
import io.gatling.javaapi.grpc.GrpcDsl._
import io.gatling.javaapi.grpc.GrpcTestSupport._

import io.grpc.Status.Code
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import stubs.GrpcTestServer

class GrpcStreamTest {

  /**
   * Joins the message payloads in arrival order, so replies A and B give "A,B" under "texts".
   */
  private val texts: BiFunction[JList[GrpcInboundMessage[String]], Session, Session] =
    (messages, session) => session.set("texts", messages.asScala.map(_.message).mkString(","))
  /**
   * Blocks the calling thread for millis, then passes the session on unchanged; the tests use it
   * to let server replies arrive before the next step.
   */
  private def pause(millis: Long): ActionBuilder = () => new SessionHookBuilder(s => { Thread.sleep(millis); s.success })
  /**
   * The name is used both as the request name and as the stream name, so two calls with different
   * names give two independent streams on the same session.
   */
  private def upper(name: String) = grpc(name).bidiStream(GrpcTestServer.Bidi, name)
  private def split = grpc("Split").serverStream(GrpcTestServer.ServerStream)

  @Test def serverStreamChecksEachMessageAndReconciles(): Unit = {
    // messageRequestName sets the name logged for each inbound message, while the stream end is
    // still logged under the request name "Split"; the creds attribute must be set before send
    // resolves "#{creds}".
    val stream = split.streamName("split").asciiHeader("x-trace").value("t").callCredentials("#{creds}").deadlineAfter(5)
      .messageRequestName((_: Session) => "part")
      .check(response((m: String) => m).saveAs("last"), statusCode().is(Code.OK), asciiTrailer("authorization").saveAs("auth"))
    val result = run(plainConfig)(set("creds", bearer("el")), stream.send((_: Session) => "a,b,c"), stream.awaitStreamEnd())
    // Three parts "a,b,c" give three per-message entries named "part", then one entry for the
    // stream end.
    assertEquals(List("part", "part", "part", "Split"), result.logged.map(_.name))
    // Each message's check overwrites "last", so the third part "c" remains; the authorization
    // value comes back as a trailer that echoes the call credentials.
    assertEquals(("c", "Bearer el"), (result.session.getString("last"), result.session.getString("auth")))
  }

  @Test def clientStreamSendsSeveralAndChecksTheResponse(): Unit = {
    // A client stream sends many messages and gets one response, which is checked at the stream
    // end.
    val stream = grpc("Join").clientStream(GrpcTestServer.ClientStream, "join").callCredentials(bearer("v"))
      .check(response((m: String) => m).saveAs("joined"), asciiHeader("authorization").is("Bearer v"))
    // The second send reads "y" from the session when it runs, so set must come first; halfClose
    // lets the server answer with the joined messages.
    val result = run(plainConfig)(
      set("y", "y"), stream.start(), stream.send("x"), stream.send((s: Session) => s.getString("y")), stream.halfClose(),
      stream.awaitStreamEnd((main: Session, forked: Session) => main.set("result", forked.getString("joined")))
    )
    // "joined" is saved on the forked stream session, so the main session sees it only through the
    // reconcile function, which copies it to "result".
    assertEquals(("x,y", null), (result.session.getString("result"), result.session.getString("joined")))
    assertFalse(result.session.isFailed)
  }

  @Test def bidiStreamProcessesMessagesWithBothSessions(): Unit = {
    // Call credentials can also come from a session function, here returning a fixed bearer token.
    val stream = upper("Upper").callCredentials((_: Session) => bearer("f")).check(response((m: String) => m).saveAs("last"))
    // Receives the remaining unmatched messages together with the main and forked sessions; the
    // forked session holds the "last" value saved by the per-message check.
    val process: GrpcProcessMessagesAndReconcile[String] =
      (messages, main, forked) => main.set("all", messages.asScala.map(_.message).mkString(",") + "/" + forked.getString("last"))
    // The 100 ms pause lets replies A and B arrive before processUnmatchedMessages drains them,
    // and "c" is sent only afterwards.
    val result = run(plainConfig)(
      stream.start(), stream.send("a"), stream.send((_: Session) => "b"), pause(100), stream.processUnmatchedMessages(texts),
      stream.send("c"), stream.halfClose(), stream.awaitStreamEndAndProcessUnmatchedMessages(process)
    )
    // "C/C" shows that the final processing saw only C, so the earlier call had consumed A and B,
    // and that the forked "last" had been updated by C.
    assertEquals(("A,B", "C/C"), (result.session.getString("texts"), result.session.getString("all")))
  }

  @Test def streamsSideBySideKeepTheirOwnMessages(): Unit = {
    val (one, two) = (upper("one"), upper("two"))
    // Both streams run at once on one session; each is awaited in the opposite order to the one in
    // which it was started.
    val result = run(plainConfig)(
      one.start(), two.start(), one.send("1"), two.send("2"), one.halfClose(), two.halfClose(),
      two.awaitStreamEndAndProcessUnmatchedMessages(texts), one.awaitStreamEndAndProcessUnmatchedMessages(
        (messages: JList[GrpcInboundMessage[String]], session: Session) => session.set("one", messages.get(0).message))
    )
    // Each stream gets back only its own echo: "1" for one and "2" for two.
    assertEquals(("1", "2"), (result.session.getString("one"), result.session.getString("texts")))
  }

  @Test def bufferKeepsTheNewestMessages(): Unit = {
    // With a buffer of 2, the four replies a, b, c and d are trimmed to the newest two.
    val result = run(plainConfig.unmatchedInboundMessageBufferSize(2))(split.send("a,b,c,d"), split.awaitStreamEndAndProcessUnmatchedMessages(texts))
    assertEquals("c,d", result.session.getString("texts"))
  }

  @Test def failedMessageCheckFailsTheSession(): Unit = {
    val stream = split.check(response((m: String) => m).is("a"))
    val result = run(plainConfig)(stream.send("a,b"), stream.awaitStreamEnd())
    // Two message entries (a passes the is("a") check, b fails it) followed by the stream-end
    // entry.
    assertEquals(List(true, false, true), result.logged.map(_.ok))
    assertTrue(result.session.isFailed)
  }

  @Test def responseTimePolicies(): Unit = {
    // Runs a bidi stream with about 300 ms before each of the two sends and returns the measured
    // time of each message.
    def times(policy: GrpcDsl.MessageResponseTimePolicy) = {
      val stream = upper("policy").messageResponseTimePolicy(policy)
      val result = run(plainConfig)(stream.start(), pause(300), stream.send("a"), pause(300), stream.send("b"), stream.halfClose(), stream.awaitStreamEnd())
      // init drops the last logged entry, the stream end, leaving one time per reply.
      result.logged.init.map(r => r.endTimestamp - r.startTimestamp)
    }
    val fromStart = times(GrpcDsl.MessageResponseTimePolicy.FromStreamStart)
    // Measured from stream start: the first reply comes at about 300 ms and the second at about
    // 600 ms; the lower bounds of 250 and 550 allow for timer slack.
    assertTrue(fromStart(0) >= 250 && fromStart(1) >= 550, fromStart.toString)
    val fromSent = times(GrpcDsl.MessageResponseTimePolicy.FromLastMessageSent)
    // Measured from the matching send, each echo returns almost at once, well under 250 ms.
    assertTrue(fromSent.forall(_ < 250), fromSent.toString)
    val fromReceived = times(GrpcDsl.MessageResponseTimePolicy.FromLastMessageReceived)
    // The first reply has no earlier reply and still comes at about 300 ms, while the second is
    // timed from the first reply about 300 ms before it, so it stays under the 550 ms it would
    // show from stream start.
    assertTrue(fromReceived(0) >= 250 && fromReceived(1) >= 250 && fromReceived(1) < 550, fromReceived.toString)

    // Returns the initial timestamp per message; null for "b" means that message is not logged,
    // and now - 42 makes the response time of "a" exactly 42 ms.
    val custom: GrpcDsl.MessageResponseTimePolicy.InitialTimestampFunction[String] =
      (message, now, _, _, _) => if (message == "b") null else now - 42
    val result = run(plainConfig)(split.messageResponseTimePolicy(custom).send("a,b"), split.awaitStreamEnd())
    // Only "a" is left after init drops the stream end, with 42 = end - (end - 42).
    assertEquals(List(42L), result.logged.init.map(r => r.endTimestamp - r.startTimestamp))
  }

  @Test def userFunctionsThatThrowFailTheSession(): Unit = {
    // Naming the "plain" configuration explicitly selects the only configuration that is
    // registered.
    val stream = split.serverConfiguration("plain")
    val result = run(plainConfig)(
      stream.send("a"), stream.processUnmatchedMessages((_, _) => throw new IllegalStateException("process")),
      stream.awaitStreamEnd((_: Session, _: Session) => throw new IllegalStateException("reconcile"))
    )
    // The exception messages become the logged failure messages, in the order in which the steps
    // ran.
    assertEquals(List("process", "reconcile"), result.messages)
    assertTrue(result.session.isFailed)
  }

  @Test def stepsOnAStreamNeverStartedAreKo(): Unit = {
    val stream = upper("never")
    val result = run(plainConfig)(stream.send("a"), stream.halfClose())
    // Each step on the unstarted stream is logged KO with the same message, once for send and once
    // for halfClose.
    assertEquals(List.fill(2)("Stream 'never' was never started"), result.messages)
  }

  @Test def cancelledStreamEndsCancelled(): Unit = {
    val stream = upper("cancelled").check(statusCode().saveAs("status"))
    val result = run(plainConfig)(stream.start(), stream.send("a"), stream.cancel(), stream.awaitStreamEnd())
    // After cancel, the stream ends with status CANCELLED, which the statusCode check saves.
    assertEquals(Code.CANCELLED, result.session.get[Code]("status"))
  }
}
