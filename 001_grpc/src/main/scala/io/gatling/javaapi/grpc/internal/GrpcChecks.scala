/*
 * Converts Java DSL check builders into Scala GrpcCheck instances by choosing the materializer
 * that matches each builder's check type.
 */
package io.gatling.javaapi.grpc.internal

import java.util.{ List => JList }

import scala.jdk.CollectionConverters._

import io.gatling.grpc.Predef._
import io.gatling.grpc.check.GrpcCheck
import io.gatling.javaapi.core.CheckBuilder

object GrpcChecks {

  private def toScalaCheck[T](javaCheck: CheckBuilder): GrpcCheck[T] = {
    val scalaCheck = javaCheck.asScala
    javaCheck.`type` match {
      // The cast to GrpcCheck[T] is not checked at runtime because of erasure, so T is simply what
      // the caller requests.
      case GrpcCheckType.Status   => scalaCheck.build(grpcStatusCheckMaterializer).asInstanceOf[GrpcCheck[T]]
      case GrpcCheckType.Header   => scalaCheck.build(grpcHeaderCheckMaterializer).asInstanceOf[GrpcCheck[T]]
      case GrpcCheckType.Trailer  => scalaCheck.build(grpcTrailerCheckMaterializer).asInstanceOf[GrpcCheck[T]]
      case GrpcCheckType.Response => scalaCheck.build(grpcResponseCheckMaterializer).asInstanceOf[GrpcCheck[T]]
      // Any check type outside these four is rejected here, at conversion time.
      case other                  => throw new IllegalArgumentException(s"gRPC DSL doesn't support $other")
    }
  }

  /**
   * Keeps list order, and an empty list yields an empty Seq. A single unsupported builder makes
   * the whole call throw.
   */
  def toScalaChecks[T](javaChecks: JList[CheckBuilder]): Seq[GrpcCheck[T]] =
    javaChecks.asScala.map(toScalaCheck[T]).toSeq
}
