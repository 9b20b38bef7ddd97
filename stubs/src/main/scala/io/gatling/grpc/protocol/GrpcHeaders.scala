/** Stand-in for the gRPC core's header setters, shared by server configurations and calls. */
package io.gatling.grpc.protocol

import io.gatling.commons.validation._
import io.gatling.core.session.{ Expression, Session }

import io.grpc.Metadata

trait GrpcHeaders[W <: GrpcHeaders[W]] { this: W =>

  def header[T](key: Metadata.Key[T], value: Expression[T]): W

  def asciiHeader(key: String, value: Expression[String]): W =
    header(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER), value)

  def asciiHeaders(headers: Map[String, String]): W =
    headers.foldLeft[W](this)((builder, kv) => builder.asciiHeader(kv._1, _ => kv._2.success))

  def binaryHeader(key: String, value: Expression[Array[Byte]]): W =
    header(Metadata.Key.of(key, Metadata.BINARY_BYTE_MARSHALLER), value)

  def binaryHeaders(headers: Map[String, Array[Byte]]): W =
    headers.foldLeft[W](this)((builder, kv) => builder.binaryHeader(kv._1, _ => kv._2.success))
}

/** One header: its key and its value resolved per session. */
final case class GrpcHeader[T](key: Metadata.Key[T], value: Expression[T]) {
  def putInto(metadata: Metadata, session: Session): Validation[Metadata] =
    value(session).map { v => metadata.put(key, v); metadata }
}

object GrpcHeader {
  def resolve(headers: Seq[GrpcHeader[?]], session: Session): Validation[Metadata] =
    headers.foldLeft((new Metadata).success)((metadata, header) => metadata.flatMap(header.putInto(_, session)))
}
