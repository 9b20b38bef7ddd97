/*
 * Checks unary gRPC calls through the Java DSL against the test servers: sending a payload, naming
 * requests, choosing among several server configurations, deadlines, status checks, headers and
 * trailers, and which call credentials win. Each test runs its actions with run and asserts on the
 * logged requests and the final session. The server greets a name as "Hello, <name>!", delays a
 * reply given "sleep:<ms>", rejects an empty name with INVALID_ARGUMENT, and echoes request
 * headers back as headers and trailers.
 */
package io.gatling.javaapi.grpc

import java.time.Duration

import io.gatling.javaapi.grpc.GrpcDsl._
import io.gatling.javaapi.grpc.GrpcTestSupport._

import io.grpc.{ InsecureChannelCredentials, Metadata }
import io.grpc.Status.Code
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import stubs.GrpcTestServer

class GrpcUnaryTest {

  /**
   * The default request name is "Hello"; a name may contain session expressions such as
   * "#{greeting}".
   */
  private def hello(name: String = "Hello") = grpc(name).unary(GrpcTestServer.Unary)

  @Test def unaryCallSendsAndSavesTheResponse(): Unit = {
    // The second call's name resolves to "Hi Hello, Ada!" from the saved greeting, and its payload
    // is that greeting's length, "11".
    val result = run(plainConfig)(
      hello().send("Ada").check(response((m: String) => m).saveAs("greeting")),
      hello("Hi #{greeting}").send((s: io.gatling.javaapi.core.Session) => s.getString("greeting").length.toString)
    )
    assertEquals("Hello, Ada!", result.session.getString("greeting"))
    assertEquals(List("Hello" -> true, "Hi Hello, Ada!" -> true), result.logged.map(r => r.name -> r.ok))
    assertFalse(result.session.isFailed)
  }

  @Test def requestNameFromFunctionAndUnresolvedName(): Unit = {
    // A request name can come from a function; an unresolved "#{missing}" name sends nothing.
    val result = run(plainConfig)(
      grpc((_: io.gatling.javaapi.core.Session) => "from function").unary(GrpcTestServer.Unary).send("x"),
      hello("#{missing}").send("x")
    )
    // Only the first call is logged: a failed name resolution produces no request entry, but it
    // marks the session as failed.
    assertEquals(List("from function"), result.logged.map(_.name))
    assertTrue(result.session.isFailed)
  }

  @Test def serverConfigurationsAreChosenByName(): Unit = {
    val cert = GrpcTestServer.certificateFile.getPath
    // Eleven configurations using different trust managers, targets, load-balancing policies and
    // channel credentials; several of them point at the plaintext server despite the list name.
    val tlsConfigs = List(
      grpc.serverConfiguration("custom").forAddress("localhost", tls.port).useCustomCertificateTrustManager(cert).shareSslContext(),
      grpc.serverConfiguration("insecure").forTarget(s"localhost:${tls.port}").useInsecureTrustManager().overrideAuthority("localhost"),
      grpc.serverConfiguration("standard").forAddress("localhost", tls.port).useStandardTrustManager(),
      grpc.serverConfiguration("roundRobin").forTarget(s"localhost:${plain.port}").usePlaintext().useRoundRobinLoadBalancingPolicy().shareChannel(),
      grpc.serverConfiguration("random").forAddress("localhost", plain.port).usePlaintext().usePickRandomLoadBalancingPolicy().useChannelPool(2),
      grpc.serverConfiguration("first").forAddress("localhost", plain.port).usePlaintext().usePickFirstLoadBalancingPolicy(),
      grpc.serverConfiguration("customLb").forAddress("localhost", plain.port).usePlaintext().useCustomLoadBalancingPolicy("pick_first"),
      grpc.serverConfiguration("customJson").forAddress("localhost", plain.port).usePlaintext()
        .useCustomLoadBalancingPolicy("round_robin", """{"loadBalancingConfig": [{"round_robin": {}}]}"""),
      grpc.serverConfiguration("credentials").forAddress("localhost", plain.port).channelCredentials(InsecureChannelCredentials.create()),
      grpc.serverConfiguration("credentialsEL").forAddress("localhost", plain.port).channelCredentials("#{channelCredentials}"),
      grpc.serverConfiguration("credentialsFunction").forAddress("localhost", plain.port)
        .channelCredentials((_: io.gatling.javaapi.core.Session) => InsecureChannelCredentials.create())
    )
    // The names keep the order of the list, so each call below is named after the configuration it
    // uses.
    val names = tlsConfigs.map(_.asScala.name)
    // The credentials attribute is set first because "credentialsEL" resolves
    // "#{channelCredentials}" when its call runs.
    val result = run(tlsConfigs: _*)(
      set("channelCredentials", InsecureChannelCredentials.create()) +:
        names.map(name => hello(name).serverConfiguration(name).send(name)) :+
        hello("unnamed").send("x"): _*
    )
    val ok = result.logged.map(r => r.name -> r.ok).toMap
    // Every named configuration succeeds except "standard"; "unnamed" is removed because its
    // failure is checked separately.
    assertEquals(names.filterNot(Set("standard", "unnamed")).map(_ -> true).toMap, ok - "standard" - "unnamed")
    assertEquals(false, ok("standard"), "the self-signed certificate is not trusted by default")
    // With 11 configurations registered and none named on the call, the call fails; the count in
    // the message is the size of tlsConfigs.
    assertEquals(Some("11 server configurations: the call must name one"), result.logged.find(_.name == "unnamed").flatMap(_.message))
  }

  @Test def deadlineEndsTheCallDeadlineExceeded(): Unit = {
    // Deadlines are given as a bare number or as a Duration; the 1500 ms and 500 ms sleeps outlast
    // their deadlines, while the 10 ms sleep does not.
    val result = run(plainConfig)(
      hello("slow").send("sleep:1500").deadlineAfter(1),
      hello("slower").send("sleep:500").deadlineAfter(Duration.ofMillis(100)).check(statusCode().is(Code.DEADLINE_EXCEEDED)),
      hello("fast").send("sleep:10").deadlineAfter(Duration.ofSeconds(5))
    )
    // "slow" fails on the implicit OK status check, "slower" passes because it expects
    // DEADLINE_EXCEEDED, and "fast" completes in time.
    assertEquals(List(false, true, true), result.logged.map(_.ok))
    // Without an explicit status check, the call is still checked against OK, as the
    // "status.find.is(OK)" prefix shows.
    assertTrue(result.logged.head.message.get.startsWith("status.find.is(OK), but actually found DEADLINE_EXCEEDED"))
  }

  @Test def statusChecksCompareTheCode(): Unit = {
    // Wraps a fixed code as a session function, to exercise the function overloads.
    def code(c: Code): java.util.function.Function[io.gatling.javaapi.core.Session, Code] = _ => c
    // Every check here holds for an empty name, which the server rejects with INVALID_ARGUMENT and
    // "name must not be empty".
    val passing = List(
      statusCode().find(), statusCode().is(Code.INVALID_ARGUMENT), statusCode().shouldBe(Code.INVALID_ARGUMENT),
      statusCode().isEL("#{code}"), statusCode().is(code(Code.INVALID_ARGUMENT)), statusCode().shouldBe(code(Code.INVALID_ARGUMENT)),
      statusCode().not(Code.OK), statusCode().notEL("#{other}"), statusCode().not(code(Code.OK)),
      statusCode().in(Code.OK, Code.INVALID_ARGUMENT), statusCode().in(java.util.List.of(Code.INVALID_ARGUMENT)),
      statusCode().inEL("#{codes}"), statusCode().in((_: io.gatling.javaapi.core.Session) => java.util.List.of(Code.INVALID_ARGUMENT)),
      statusDescription().is("name must not be empty"), statusCode().saveAs("code saved")
    )
    // The three attributes must be set before the EL-based checks resolve them.
    val result = run(plainConfig)(
      set("code", Code.INVALID_ARGUMENT), set("other", Code.OK), set("codes", java.util.List.of(Code.INVALID_ARGUMENT)),
      hello("all pass").send("").check(passing: _*),
      hello("named").send("").check(statusCode().is(Code.OK).name("mustBeOk")),
      hello("hidden").send("").check(statusCode().not(Code.INVALID_ARGUMENT).logActualValueInError(false)),
      hello("wrong EL type").send("").check(statusCode().isEL("#{other}xx"))
    )
    // The first call passes all its checks; the next three each fail.
    assertEquals(List(true, false, false, false), result.logged.map(_.ok))
    assertEquals(Code.INVALID_ARGUMENT, result.session.get[Code]("code saved"))
    // A custom name replaces "status.find" in the message, logActualValueInError(false) drops the
    // "actually found" part, and "#{other}xx" resolves to text that can't be a Code.
    assertEquals(
      List("mustBeOk.is(OK), but actually found INVALID_ARGUMENT", "status.not(INVALID_ARGUMENT) failed", "'#{other}xx' is a text, not a io.grpc.Status$Code"),
      result.messages
    )
    assertTrue(result.session.isFailed)
  }

  @Test def statusCauseOfAFailedConnection(): Unit = {
    val standard = grpc.serverConfiguration("standard").forAddress("localhost", tls.port)
    // Standard trust rejects the test server's certificate, so the call ends UNAVAILABLE instead
    // of failing the check.
    val result = run(standard)(hello().send("x").check(statusCode().is(Code.UNAVAILABLE), statusCause().saveAs("cause")))
    // statusCause exposes the underlying TLS failure as an SSLException.
    assertTrue(result.session.get[Throwable]("cause").isInstanceOf[javax.net.ssl.SSLException])
  }

  @Test def headersAreSentAndChecked(): Unit = {
    val key = Metadata.Key.of("x-key", Metadata.ASCII_STRING_MARSHALLER)
    // Server-level headers and call credentials are added to every call that uses this
    // configuration.
    val config = plainConfig.asciiHeader("x-server").value("s").callCredentials(bearer("server"))
    val result = run(config)(
      set("trace", "t-1"), set("blob", Array[Byte](4, 5)), set("k", "v"),
      hello().send("h")
        .asciiHeader("x-trace").valueEL("#{trace}")
        .asciiHeader("x-fn").value((s: io.gatling.javaapi.core.Session) => s.getString("trace") + "!")
        .asciiHeaders(java.util.Map.of("x-map", "m"))
        .binaryHeader("x-blob-bin").valueEL("#{blob}")
        .binaryHeaders(java.util.Map.of("x-map-bin", Array[Byte](1)))
        .header(key).valueEL("#{k}")
        .check(
          asciiHeader("x-server").is("s"), asciiHeader("authorization").is("Bearer server"),
          asciiHeader("x-trace").is("t-1"), asciiHeader("x-fn").is("t-1!"), asciiTrailer("x-map").is("m"),
          binaryHeader("x-blob-bin").is(Array[Byte](4, 5)), binaryTrailer("x-map-bin").is(Array[Byte](1)),
          header(key).is("v"), trailer(key).saveAs("key trailer")
        ),
      hello("bad header").send("h").asciiHeader("x-trace").valueEL("#{blob}")
    )
    // The first call succeeds, and the second fails because "blob" holds a byte array where an
    // ascii header needs a String.
    assertEquals(List(None, Some("Attribute 'blob' is a [B, not a java.lang.String")), result.logged.map(_.message))
    // The echoed trailer for the generic key carries the value resolved from "#{k}".
    assertEquals("v", result.session.getString("key trailer"))
  }

  @Test def callCredentialsOfTheCallWin(): Unit = {
    val config = plainConfig.callCredentials(bearer("server"))
    val check = asciiHeader("authorization").saveAs("auth")
    // Runs a single call with the server-level credentials plus whatever credentials the given
    // function adds, and returns the echoed authorization header.
    def auth(credentials: GrpcUnaryActionBuilder[String, String] => GrpcUnaryActionBuilder[String, String]) =
      run(config)(set("creds", bearer("el")), credentials(hello().send("x").check(check))).session.getString("auth")
    // With no call-level credentials, those of the server configuration apply; every call-level
    // form (value, EL, function) overrides them.
    assertEquals("Bearer server", auth(identity))
    assertEquals("Bearer value", auth(_.callCredentials(bearer("value"))))
    assertEquals("Bearer el", auth(_.callCredentials("#{creds}")))
    assertEquals("Bearer fn", auth(_.callCredentials((_: io.gatling.javaapi.core.Session) => bearer("fn"))))
  }
}
