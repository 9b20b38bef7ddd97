/*
 * Bridges a Java initial-timestamp function into the Scala policy type by translating between
 * Option[Long] and nullable java.lang.Long, for both arguments and result.
 */
package io.gatling.javaapi.grpc.internal

import io.gatling.grpc.engine.MessageResponseTimePolicy
import io.gatling.javaapi.grpc.GrpcDsl

object MessageResponseTimePolicies {

  def toScalaCustomMessageResponseTimePolicy[RespT](javaPolicy: GrpcDsl.MessageResponseTimePolicy.InitialTimestampFunction[RespT]): MessageResponseTimePolicy.InitialTimestampFunction[RespT] =
    (
        message: RespT,
        nowTimestamp: Long,
        streamStartTimestamp: Long,
        lastMessageSentTimestamp: Option[Long],
        lastMessageReceivedTimestamp: Option[Long]
    ) =>
      // A None argument is passed to Java as null. A null result becomes None, and any other
      // result is unboxed, so a returned 1500L gives Some(1500).
      Option(
        javaPolicy
          .initialTimestamp(
            message,
            nowTimestamp,
            streamStartTimestamp,
            lastMessageSentTimestamp.map(ts => (ts: java.lang.Long)).orNull,
            lastMessageReceivedTimestamp.map(ts => (ts: java.lang.Long)).orNull
          )
      )
        .map[Long](x => x.longValue())
}
