/** Stand-ins for the gRPC core's server, client and bidirectional streaming service builders. */
package io.gatling.grpc.service.builder

import scala.concurrent.duration.FiniteDuration

import io.gatling.commons.validation._
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.session.{ Expression, Session }
import io.gatling.grpc.action.{ GrpcInboundMessage, GrpcStream, GrpcStreamSettings }
import io.gatling.grpc.action.builder.{ GrpcStreamActionBuilder, GrpcStreamStep }
import io.gatling.grpc.check.GrpcCheck
import io.gatling.grpc.engine.MessageResponseTimePolicy
import io.gatling.grpc.protocol.{ GrpcHeader, GrpcHeaders }

import io.grpc.{ CallCredentials, Metadata, MethodDescriptor }

/** The settings every stream kind shares, and the steps that end a stream. */
abstract class GrpcStreamingServiceBuilder[ReqT, RespT, B <: GrpcStreamingServiceBuilder[ReqT, RespT, B]] extends GrpcHeaders[B] { this: B =>
  def settings: GrpcStreamSettings[ReqT, RespT]
  protected def withSettings(settings: GrpcStreamSettings[ReqT, RespT]): B
  protected def step(step: GrpcStreamStep[ReqT, RespT]): ActionBuilder = new GrpcStreamActionBuilder(settings, step)

  override def header[T](key: Metadata.Key[T], value: Expression[T]): B = withSettings(settings.copy(headers = settings.headers :+ GrpcHeader(key, value)))
  def callCredentials(credentials: Expression[CallCredentials]): B = withSettings(settings.copy(callCredentials = Some(credentials)))
  def check(checks: Seq[GrpcCheck[RespT]]): B = withSettings(settings.copy(checks = settings.checks ++ checks))
  def deadlineAfter(duration: FiniteDuration): B = withSettings(settings.copy(deadline = Some(duration)))
  def messageRequestName(name: Expression[String]): B = withSettings(settings.copy(messageRequestName = Some(name)))
  def messageResponseTimePolicy(policy: MessageResponseTimePolicy): B = withSettings(settings.copy(messageResponseTimePolicy = policy))
  def serverConfiguration(name: String): B = withSettings(settings.copy(serverConfigurationName = Some(name)))
  def streamName(name: String): B = withSettings(settings.copy(streamName = name))

  def awaitStreamEnd: ActionBuilder = awaitStreamEnd(GrpcStream.DefaultReconcile)
  def awaitStreamEnd(reconcile: (Session, Session) => Validation[Session]): ActionBuilder =
    step(GrpcStreamStep.AwaitEnd((_, main, forked) => reconcile(main, forked)))
  def cancel: ActionBuilder = step(GrpcStreamStep.Cancel())
}

/** Received messages wait in the stream's buffer until processed. */
trait GrpcUnmatchedMessages[ReqT, RespT] { this: GrpcStreamingServiceBuilder[ReqT, RespT, ?] =>
  def processUnmatchedMessages(f: (List[GrpcInboundMessage[RespT]], Session) => Validation[Session]): ActionBuilder =
    step(GrpcStreamStep.Process(f))
  def awaitStreamEndAndProcessUnmatchedMessages(f: (List[GrpcInboundMessage[RespT]], Session) => Validation[Session]): ActionBuilder =
    step(GrpcStreamStep.AwaitEnd((stream, main, forked) => GrpcStream.DefaultReconcile(main, forked).flatMap(f(stream.drain(), _))))
  def awaitStreamEndAndProcessUnmatchedMessages(f: (List[GrpcInboundMessage[RespT]], Session, Session) => Validation[Session]): ActionBuilder =
    step(GrpcStreamStep.AwaitEnd((stream, main, forked) => f(stream.drain(), main, forked)))
}

/** Client and bidirectional streams: start, send several times, half-close. */
trait GrpcClientSide[ReqT, RespT] { this: GrpcStreamingServiceBuilder[ReqT, RespT, ?] =>
  def start: ActionBuilder = step(GrpcStreamStep.Start())
  def send(payload: Expression[ReqT]): ActionBuilder = step(GrpcStreamStep.Send(payload))
  def halfClose: ActionBuilder = step(GrpcStreamStep.HalfClose())
}

final class GrpcServerStreamingServiceBuilder[ReqT, RespT](val settings: GrpcStreamSettings[ReqT, RespT])
    extends GrpcStreamingServiceBuilder[ReqT, RespT, GrpcServerStreamingServiceBuilder[ReqT, RespT]]
    with GrpcUnmatchedMessages[ReqT, RespT] {
  override protected def withSettings(settings: GrpcStreamSettings[ReqT, RespT]) = new GrpcServerStreamingServiceBuilder(settings)
  def messageResponseTimePolicy(f: MessageResponseTimePolicy.InitialTimestampFunction[RespT]): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    messageResponseTimePolicy(MessageResponseTimePolicy.custom(f))
  def send(payload: ReqT): ActionBuilder = send((_: Session) => payload.success)
  def send(payload: Expression[ReqT]): ActionBuilder = step(GrpcStreamStep.StartSendHalfClose(payload))
}

object GrpcServerStreamingServiceBuilder {
  def apply[ReqT, RespT](method: MethodDescriptor[ReqT, RespT], requestName: Expression[String], streamName: String) =
    new GrpcServerStreamingServiceBuilder(GrpcStreamSettings(method, requestName, streamName))
}

final class GrpcClientStreamingServiceBuilder[ReqT, RespT](val settings: GrpcStreamSettings[ReqT, RespT])
    extends GrpcStreamingServiceBuilder[ReqT, RespT, GrpcClientStreamingServiceBuilder[ReqT, RespT]]
    with GrpcClientSide[ReqT, RespT] {
  override protected def withSettings(settings: GrpcStreamSettings[ReqT, RespT]) = new GrpcClientStreamingServiceBuilder(settings)
}

object GrpcClientStreamingServiceBuilder {
  def apply[ReqT, RespT](method: MethodDescriptor[ReqT, RespT], requestName: Expression[String], streamName: String) =
    new GrpcClientStreamingServiceBuilder(GrpcStreamSettings(method, requestName, streamName))
}

final class GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT](val settings: GrpcStreamSettings[ReqT, RespT])
    extends GrpcStreamingServiceBuilder[ReqT, RespT, GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT]]
    with GrpcUnmatchedMessages[ReqT, RespT]
    with GrpcClientSide[ReqT, RespT] {
  override protected def withSettings(settings: GrpcStreamSettings[ReqT, RespT]) = new GrpcBidirectionalStreamingServiceBuilder(settings)
}

object GrpcBidirectionalStreamingServiceBuilder {
  def apply[ReqT, RespT](method: MethodDescriptor[ReqT, RespT], requestName: Expression[String], streamName: String) =
    new GrpcBidirectionalStreamingServiceBuilder(GrpcStreamSettings(method, requestName, streamName))
}
