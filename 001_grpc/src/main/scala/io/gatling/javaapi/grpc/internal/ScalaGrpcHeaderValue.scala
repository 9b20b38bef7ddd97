/*
 * Holds the pending value of a header being declared from the Java DSL. Each implementation keeps
 * the builder context and a key, and value_ registers the header on the wrapped Scala headers
 * through context.make, returning the Java builder type B. The variants differ only in key form: a
 * typed Metadata.Key, or a string key for ASCII or binary values.
 */
package io.gatling.javaapi.grpc.internal

import io.gatling.core.session.Expression
import io.gatling.grpc.protocol.{ GrpcHeaders => ScalaGrpcHeaders }
import io.gatling.javaapi.grpc.GrpcHeaders

import io.grpc.Metadata

/**
 * Sealed, so only the three classes in this file implement it, and V is the header's value type.
 */
sealed trait ScalaGrpcHeaderValue[B <: GrpcHeaders[B, W], W <: ScalaGrpcHeaders[W], V] {
  def value_(value: Expression[V]): B
}

final class GenericScalaGrpcHeaderValue[B <: GrpcHeaders[B, W], W <: ScalaGrpcHeaders[W], V](context: GrpcHeaders[B, W], key: Metadata.Key[V])
    extends ScalaGrpcHeaderValue[B, W, V] {
  override def value_(value: Expression[V]): B = context.make(_.header[V](key, value))
}

final class AsciiScalaGrpcHeaderValue[B <: GrpcHeaders[B, W], W <: ScalaGrpcHeaders[W]](context: GrpcHeaders[B, W], key: String)
    extends ScalaGrpcHeaderValue[B, W, String] {
  override def value_(value: Expression[String]): B = context.make(_.asciiHeader(key, value))
}

final class BinaryScalaGrpcHeaderValue[B <: GrpcHeaders[B, W], W <: ScalaGrpcHeaders[W]](context: GrpcHeaders[B, W], key: String)
    extends ScalaGrpcHeaderValue[B, W, Array[Byte]] {
  override def value_(value: Expression[Array[Byte]]): B = context.make(_.binaryHeader(key, value))
}
