/** Stand-in for the gRPC core's policy: where a stream message's response time starts. */
package io.gatling.grpc.engine

trait MessageResponseTimePolicy {
  /** The start of the message's response time, or None to leave the message unlogged. */
  def initialTimestamp(message: Any, now: Long, streamStart: Long, lastSent: Option[Long], lastReceived: Option[Long]): Option[Long]
}

object MessageResponseTimePolicy {

  trait InitialTimestampFunction[RespT] {
    def apply(message: RespT, now: Long, streamStart: Long, lastSent: Option[Long], lastReceived: Option[Long]): Option[Long]
  }

  def custom[RespT](f: InitialTimestampFunction[RespT]): MessageResponseTimePolicy =
    (message, now, streamStart, lastSent, lastReceived) => f(message.asInstanceOf[RespT], now, streamStart, lastSent, lastReceived)
}
