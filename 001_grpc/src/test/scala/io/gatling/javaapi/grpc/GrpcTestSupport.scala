package io.gatling.javaapi.grpc

import java.util.concurrent.Executor

import scala.jdk.CollectionConverters._

import io.gatling.commons.validation._
import io.gatling.core.action.builder.SessionHookBuilder
import io.gatling.core.stats.LoggedRequest
import io.gatling.javaapi.core.{ ActionBuilder, ChainBuilder, Runner }

import io.grpc.{ CallCredentials, Metadata }

import stubs.GrpcTestServer

/** Servers shared by the gRPC tests, and a run of actions through the Runner. */
object GrpcTestSupport {
  lazy val plain: GrpcTestServer = GrpcTestServer.start(false)
  lazy val tls: GrpcTestServer = GrpcTestServer.start(true)

  def plainConfig: GrpcServerConfigurationBuilder =
    GrpcDsl.grpc.serverConfiguration("plain").forAddress("localhost", plain.port).usePlaintext()

  def run(servers: GrpcServerConfigurationBuilder*)(actions: ActionBuilder*): Runner.Result =
    Runner.run(ChainBuilder.EMPTY.exec(actions: _*), GrpcDsl.grpc.serverConfigurations(servers: _*))

  /** Sets a session attribute, as an earlier step of a scenario would. */
  def set(key: String, value: Any): ActionBuilder = () => new SessionHookBuilder(_.set(key, value).success)

  /** Call credentials adding an authorization header, which the server echoes. */
  def bearer(token: String): CallCredentials = new CallCredentials {
    override def applyRequestMetadata(info: CallCredentials.RequestInfo, executor: Executor, applier: CallCredentials.MetadataApplier): Unit = {
      val headers = new Metadata
      headers.put(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER), s"Bearer $token")
      applier.apply(headers)
    }
  }

  implicit final class Logged(private val result: Runner.Result) extends AnyVal {
    def logged: List[LoggedRequest] = result.requests.asScala.toList
    def messages: List[String] = logged.flatMap(_.message)
  }
}
