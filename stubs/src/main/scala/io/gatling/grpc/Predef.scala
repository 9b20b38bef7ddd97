/** Stand-in for the gRPC core's DSL entry points: checks, materializers and response-time policies. */
package io.gatling.grpc

import io.gatling.commons.validation._
import io.gatling.core.check.{ Check, CheckBuilder, CheckMaterializer }
import io.gatling.grpc.check._
import io.gatling.grpc.check.status.GrpcStatusCheckType
import io.gatling.grpc.engine.MessageResponseTimePolicy

import io.grpc.{ Metadata, Status }

object Predef {

  def statusDescription: CheckBuilder.Find[GrpcStatusCheckType, Status, String] =
    new CheckBuilder.Default(status => Option(status.getDescription).success, "statusDescription")

  def statusCause: CheckBuilder.Find[GrpcStatusCheckType, Status, Throwable] =
    new CheckBuilder.Default(status => Option(status.getCause).success, "statusCause")

  def asciiHeader(name: String): CheckBuilder.MultipleFind[GrpcHeaderCheckType, Metadata, String] =
    metadata(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER), s"header($name)")

  def binaryHeader(name: String): CheckBuilder.MultipleFind[GrpcHeaderCheckType, Metadata, Array[Byte]] =
    metadata(Metadata.Key.of(name, Metadata.BINARY_BYTE_MARSHALLER), s"header($name)")

  def header[T](key: Metadata.Key[T]): CheckBuilder.MultipleFind[GrpcHeaderCheckType, Metadata, T] =
    metadata(key, s"header(${key.name})")

  def asciiTrailer(name: String): CheckBuilder.MultipleFind[GrpcTrailerCheckType, Metadata, String] =
    metadata(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER), s"trailer($name)")

  def binaryTrailer(name: String): CheckBuilder.MultipleFind[GrpcTrailerCheckType, Metadata, Array[Byte]] =
    metadata(Metadata.Key.of(name, Metadata.BINARY_BYTE_MARSHALLER), s"trailer($name)")

  def trailer[T](key: Metadata.Key[T]): CheckBuilder.MultipleFind[GrpcTrailerCheckType, Metadata, T] =
    metadata(key, s"trailer(${key.name})")

  def response[T, X](f: T => Validation[X]): CheckBuilder.Find[GrpcResponseCheckType, T, X] =
    new CheckBuilder.Default(f(_).map(Some(_)), "response")

  private def metadata[C, T](key: Metadata.Key[T], name: String): CheckBuilder.MultipleFind[C, Metadata, T] =
    new CheckBuilder.Default(metadata => Option(metadata.get(key)).success, name)

  private def materializer[C, P](scope: GrpcCheck.Scope, prepare: GrpcResponse[Any] => Validation[P]): CheckMaterializer[C, GrpcCheck[Any], GrpcResponse[Any], P] =
    new CheckMaterializer[C, GrpcCheck[Any], GrpcResponse[Any], P] {
      override val preparer: GrpcResponse[Any] => Validation[P] = prepare
      override def specialize(check: Check[GrpcResponse[Any]]): GrpcCheck[Any] = GrpcCheck(check, scope)
    }

  val grpcStatusCheckMaterializer: CheckMaterializer[GrpcStatusCheckType, GrpcCheck[Any], GrpcResponse[Any], Status] =
    materializer(GrpcCheck.Status, _.status.success)
  val grpcHeaderCheckMaterializer: CheckMaterializer[GrpcHeaderCheckType, GrpcCheck[Any], GrpcResponse[Any], Metadata] =
    materializer(GrpcCheck.Header, _.headers.success)
  val grpcTrailerCheckMaterializer: CheckMaterializer[GrpcTrailerCheckType, GrpcCheck[Any], GrpcResponse[Any], Metadata] =
    materializer(GrpcCheck.Trailer, _.trailers.success)
  val grpcResponseCheckMaterializer: CheckMaterializer[GrpcResponseCheckType, GrpcCheck[Any], GrpcResponse[Any], Any] =
    materializer(GrpcCheck.Response, _.message.fold[Validation[Any]](Failure("no response message"))(_.success))

  val FromStreamStartPolicy: MessageResponseTimePolicy = (_, _, streamStart, _, _) => Some(streamStart)
  val FromLastMessageSentPolicy: MessageResponseTimePolicy = (_, _, streamStart, lastSent, _) => Some(lastSent.getOrElse(streamStart))
  val FromLastMessageReceivedPolicy: MessageResponseTimePolicy =
    (_, _, streamStart, _, lastReceived) => Some(lastReceived.getOrElse(streamStart))
}
