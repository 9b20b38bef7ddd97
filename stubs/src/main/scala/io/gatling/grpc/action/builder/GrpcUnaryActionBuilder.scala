/** Stand-in for the gRPC core's unary action: one request, one response, checked and logged. */
package io.gatling.grpc.action.builder

import java.util.concurrent.CompletableFuture

import scala.concurrent.duration.FiniteDuration

import io.gatling.commons.validation._
import io.gatling.core.action.Action
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.session.{ Expression, Session }
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.action.{ GrpcCalls, GrpcCallSetup }
import io.gatling.grpc.check.{ GrpcCheck, GrpcResponse }
import io.gatling.grpc.protocol.{ GrpcHeader, GrpcHeaders }

import io.grpc.{ CallCredentials, ClientCall, Metadata, MethodDescriptor, Status }

final case class GrpcUnaryActionBuilder[ReqT, RespT](
    method: MethodDescriptor[ReqT, RespT],
    requestName: Expression[String],
    serverConfigurationName: Option[String],
    payload: Expression[ReqT],
    headers: List[GrpcHeader[?]] = Nil,
    callCredentialsExpression: Option[Expression[CallCredentials]] = None,
    checks: Seq[GrpcCheck[RespT]] = Nil,
    deadline: Option[FiniteDuration] = None
) extends ActionBuilder
    with GrpcHeaders[GrpcUnaryActionBuilder[ReqT, RespT]] {

  override def header[T](key: Metadata.Key[T], value: Expression[T]): GrpcUnaryActionBuilder[ReqT, RespT] =
    copy(headers = headers :+ GrpcHeader(key, value))
  def callCredentials(credentials: Expression[CallCredentials]): GrpcUnaryActionBuilder[ReqT, RespT] = copy(callCredentialsExpression = Some(credentials))
  def check(checks: Seq[GrpcCheck[RespT]]): GrpcUnaryActionBuilder[ReqT, RespT] = copy(checks = this.checks ++ checks)
  def deadlineAfter(duration: FiniteDuration): GrpcUnaryActionBuilder[ReqT, RespT] = copy(deadline = Some(duration))

  override def build(ctx: ScenarioContext, next: Action): Action = new Action {
    override def name: String = "grpcUnary"

    override def execute(session: Session): Unit = requestName(session) match {
      case Failure(message) =>
        System.err.println(s"gRPC request name could not be resolved: $message")
        next.execute(session.markAsFailed)
      case Success(resolvedName) =>
        val start = System.currentTimeMillis()
        val checked = for {
          setup <- GrpcCalls.setup(ctx, session, serverConfigurationName, headers, callCredentialsExpression, deadline)
          request <- payload(session)
          response <- safely()(call(setup, request).success)
          afterClose <- GrpcCalls.checkClose(response, session, checks)
          afterMessage <- GrpcCalls.checkMessage(response, afterClose, checks)
        } yield afterMessage
        GrpcCalls.log(ctx, resolvedName, start, System.currentTimeMillis(), checked)
        next.execute(checked match {
          case Success(newSession) => newSession
          case _                   => session.markAsFailed
        })
    }
  }

  private def call(setup: GrpcCallSetup, request: ReqT): GrpcResponse[RespT] = {
    val call = setup.channel.newCall(method, setup.callOptions)
    val done = new CompletableFuture[GrpcResponse[RespT]]
    call.start(
      new ClientCall.Listener[RespT] {
        @volatile private var headers = new Metadata
        @volatile private var message: Option[RespT] = None
        override def onHeaders(headers: Metadata): Unit = this.headers = headers
        override def onMessage(message: RespT): Unit = this.message = Some(message)
        override def onClose(status: Status, trailers: Metadata): Unit = done.complete(GrpcResponse(headers, message, status, trailers))
      },
      setup.headers
    )
    call.request(2)
    call.sendMessage(request)
    call.halfClose()
    // This stub blocks the calling thread on done.join() until the server closes the call, whereas
    // Gatling's own actions do not block and go on once the call's listener hears of the close.
    done.join()
  }
}
