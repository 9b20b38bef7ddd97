/** Stand-in for the gRPC core's stream engine, one for server, client and bidirectional streams. */
package io.gatling.grpc.action

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference

import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration

import io.gatling.commons.validation._
import io.gatling.core.session.{ Expression, Session }
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.Predef
import io.gatling.grpc.check.{ GrpcCheck, GrpcResponse }
import io.gatling.grpc.engine.MessageResponseTimePolicy
import io.gatling.grpc.protocol.GrpcHeader

import io.grpc.{ CallCredentials, ClientCall, Metadata, MethodDescriptor, Status }

/** A received message and when it arrived. */
final case class GrpcInboundMessage[T](message: T, timestamp: Long)

final case class GrpcStreamSettings[ReqT, RespT](
    method: MethodDescriptor[ReqT, RespT],
    requestName: Expression[String],
    streamName: String,
    headers: List[GrpcHeader[?]] = Nil,
    callCredentials: Option[Expression[CallCredentials]] = None,
    checks: Seq[GrpcCheck[RespT]] = Nil,
    deadline: Option[FiniteDuration] = None,
    messageRequestName: Option[Expression[String]] = None,
    messageResponseTimePolicy: MessageResponseTimePolicy = Predef.FromStreamStartPolicy,
    serverConfigurationName: Option[String] = None
)

/**
 * An open call, kept in the session under its stream name, with its own copy of the session (the
 * forked session) that per-message checks update, and a buffer of the received messages.
 */
final class GrpcStream[ReqT, RespT](settings: GrpcStreamSettings[ReqT, RespT], ctx: ScenarioContext, requestName: String, setup: GrpcCallSetup, main: Session) {

  private val startTimestamp = System.currentTimeMillis()
  @volatile private var lastSent: Option[Long] = None
  @volatile private var lastReceived: Option[Long] = None
  @volatile private var headers = new Metadata
  private val forked = new AtomicReference(main)
  private val buffer = mutable.Queue.empty[GrpcInboundMessage[RespT]]
  private val closed = new CompletableFuture[(Status, Metadata, Long)]
  private val call = setup.channel.newCall(settings.method, setup.callOptions)

  call.start(
    new ClientCall.Listener[RespT] {
      override def onHeaders(received: Metadata): Unit = headers = received
      override def onMessage(message: RespT): Unit = receive(message)
      override def onClose(status: Status, trailers: Metadata): Unit = closed.complete((status, trailers, System.currentTimeMillis()))
    },
    setup.headers
  )
  call.request(Int.MaxValue)

  private def receive(message: RespT): Unit = {
    val now = System.currentTimeMillis()
    val session = forked.get
    val checked = GrpcCalls.checkMessage(GrpcResponse(headers, Some(message), null, null), session, settings.checks)
    forked.set(checked match {
      case Success(newSession) => newSession
      case _                   => session.markAsFailed
    })
    settings.messageResponseTimePolicy.initialTimestamp(message, now, startTimestamp, lastSent, lastReceived).foreach { initial =>
      val name = settings.messageRequestName.fold(requestName)(_(session) match {
        case Success(resolved) => resolved
        case _                 => requestName
      })
      GrpcCalls.log(ctx, name, initial, now, checked)
    }
    lastReceived = Some(now)
    buffer.synchronized {
      buffer.enqueue(GrpcInboundMessage(message, now))
      while (buffer.size > setup.server.unmatchedInboundMessageBufferLimit) buffer.dequeue()
    }
  }

  def send(message: ReqT): Unit = {
    call.sendMessage(message)
    lastSent = Some(System.currentTimeMillis())
  }

  def halfClose(): Unit = call.halfClose()

  def cancel(): Unit = call.cancel("Cancelled by the scenario", null)

  /** Hands over the buffered messages and empties the buffer. */
  def drain(): List[GrpcInboundMessage[RespT]] = buffer.synchronized(buffer.dequeueAll(_ => true).toList)

  /**
   * Waits for the close, runs the status and trailer checks on the forked session, logs the stream,
   * then goes on with what end makes of the main and forked sessions.
   */
  def awaitEnd(main: Session, end: (Session, Session) => Validation[Session]): Validation[Session] = {
    // This stub blocks the calling thread on closed.join() until the server closes the stream,
    // whereas Gatling goes on asynchronously when the close arrives.
    val (status, trailers, endTimestamp) = closed.join()
    val session = forked.get
    val checked = GrpcCalls.checkClose(GrpcResponse(headers, None, status, trailers), session, settings.checks)
    GrpcCalls.log(ctx, requestName, startTimestamp, endTimestamp, checked)
    val failed = session.isFailed || !checked.isInstanceOf[Success[?]]
    val forkedSession = checked match {
      case Success(newSession) => newSession
      case _                   => session
    }
    end(main.remove(settings.streamName), forkedSession).map(result => if (failed) result.markAsFailed else result)
  }
}

object GrpcStream {

  /** The main session with the forked session's attributes laid over it. */
  val DefaultReconcile: (Session, Session) => Validation[Session] =
    (main, forked) => main.copy(attributes = main.attributes ++ forked.attributes).success

  def start[ReqT, RespT](settings: GrpcStreamSettings[ReqT, RespT], ctx: ScenarioContext, session: Session): Validation[GrpcStream[ReqT, RespT]] =
    for {
      name <- settings.requestName(session)
      setup <- GrpcCalls.setup(ctx, session, settings.serverConfigurationName, settings.headers, settings.callCredentials, settings.deadline)
      stream <- safely()(new GrpcStream(settings, ctx, name, setup, session).success)
    } yield stream

  def get[ReqT, RespT](settings: GrpcStreamSettings[ReqT, RespT], session: Session): Validation[GrpcStream[ReqT, RespT]] =
    session(settings.streamName) match {
      case Some(stream: GrpcStream[?, ?]) => stream.asInstanceOf[GrpcStream[ReqT, RespT]].success
      case _                              => Failure(s"Stream '${settings.streamName}' was never started")
    }
}
