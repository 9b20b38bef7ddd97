/** Stand-in for the gRPC core's stream actions: each step works on the stream kept in the session. */
package io.gatling.grpc.action.builder

import io.gatling.commons.validation._
import io.gatling.core.action.Action
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.session.{ Expression, Session }
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.action.{ GrpcCalls, GrpcInboundMessage, GrpcStream, GrpcStreamSettings }

sealed trait GrpcStreamStep[ReqT, RespT]

object GrpcStreamStep {
  final case class Start[ReqT, RespT]() extends GrpcStreamStep[ReqT, RespT]
  final case class Send[ReqT, RespT](payload: Expression[ReqT]) extends GrpcStreamStep[ReqT, RespT]
  /** A server stream's send: opens the call, sends and half-closes. */
  final case class StartSendHalfClose[ReqT, RespT](payload: Expression[ReqT]) extends GrpcStreamStep[ReqT, RespT]
  final case class HalfClose[ReqT, RespT]() extends GrpcStreamStep[ReqT, RespT]
  final case class Process[ReqT, RespT](f: (List[GrpcInboundMessage[RespT]], Session) => Validation[Session]) extends GrpcStreamStep[ReqT, RespT]
  /** Awaits the close, then end makes the next session from the stream, the main and the forked sessions. */
  final case class AwaitEnd[ReqT, RespT](end: (GrpcStream[ReqT, RespT], Session, Session) => Validation[Session]) extends GrpcStreamStep[ReqT, RespT]
  final case class Cancel[ReqT, RespT]() extends GrpcStreamStep[ReqT, RespT]
}

final class GrpcStreamActionBuilder[ReqT, RespT](settings: GrpcStreamSettings[ReqT, RespT], step: GrpcStreamStep[ReqT, RespT]) extends ActionBuilder {
  import GrpcStreamStep._

  override def build(ctx: ScenarioContext, next: Action): Action = new Action {
    override def name: String = s"grpcStream(${settings.streamName})"

    override def execute(session: Session): Unit = {
      def stream = GrpcStream.get(settings, session)
      def sending(s: GrpcStream[ReqT, RespT], payload: Expression[ReqT]) =
        payload(session).flatMap(message => safely()(s.send(message).success))
      val result: Validation[Session] = step match {
        case Start() => GrpcStream.start(settings, ctx, session).map(session.set(settings.streamName, _))
        case Send(payload) => stream.flatMap(sending(_, payload)).map(_ => session)
        case StartSendHalfClose(payload) =>
          GrpcStream.start(settings, ctx, session).flatMap(s => sending(s, payload).map { _ => s.halfClose(); session.set(settings.streamName, s) })
        case HalfClose()   => stream.map { s => s.halfClose(); session }
        case Process(f)    => stream.flatMap(s => safely()(f(s.drain(), session)))
        case AwaitEnd(end) => stream.flatMap(s => s.awaitEnd(session, (main, forked) => safely()(end(s, main, forked))))
        case Cancel()      => stream.map { s => s.cancel(); session }
      }
      result match {
        case Success(newSession) => next.execute(newSession)
        case failure =>
          val now = System.currentTimeMillis()
          val name = settings.requestName(session) match {
            case Success(resolved) => resolved
            case _                 => settings.streamName
          }
          GrpcCalls.log(ctx, name, now, now, failure)
          next.execute(session.markAsFailed)
      }
    }
  }
}
