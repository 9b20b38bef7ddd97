/** Stand-in for the gRPC core's call plumbing: channel, headers and options per session, checks and logging. */
package io.gatling.grpc.action

import java.util.concurrent.TimeUnit

import scala.concurrent.duration.FiniteDuration

import io.gatling.commons.validation._
import io.gatling.core.session.{ Expression, Session }
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.check.{ GrpcCheck, GrpcResponse }
import io.gatling.grpc.protocol.{ GrpcHeader, GrpcProtocol, GrpcServerConfigurationBuilder }

import io.grpc.{ CallCredentials, CallOptions, ManagedChannel, Metadata, Status }

final case class GrpcCallSetup(server: GrpcServerConfigurationBuilder, channel: ManagedChannel, headers: Metadata, callOptions: CallOptions)

object GrpcCalls {

  def setup(
      ctx: ScenarioContext,
      session: Session,
      serverName: Option[String],
      headers: Seq[GrpcHeader[?]],
      callCredentials: Option[Expression[CallCredentials]],
      deadline: Option[FiniteDuration]
  ): Validation[GrpcCallSetup] =
    for {
      protocol <- ctx.protocol[GrpcProtocol].map(_.success).getOrElse(Failure("No gRPC protocol was given"))
      server <- protocol.server(serverName)
      channel <- protocol.channel(server, session)
      metadata <- GrpcHeader.resolve(server.headers ++ headers, session)
      credentials <- callCredentials.orElse(server.callCredentialsExpression).fold(Option.empty[CallCredentials].success)(_(session).map(Some(_)))
    } yield {
      val withCredentials = credentials.fold(CallOptions.DEFAULT)(CallOptions.DEFAULT.withCallCredentials)
      GrpcCallSetup(server, channel, metadata, deadline.fold(withCredentials)(d => withCredentials.withDeadlineAfter(d.toNanos, TimeUnit.NANOSECONDS)))
    }

  def describe(status: Status): String = status.getCode.toString + Option(status.getDescription).fold("")(d => s" ($d)")

  /** Header and response checks, run on each received message. */
  def checkMessage[T](response: GrpcResponse[T], session: Session, checks: Seq[GrpcCheck[T]]): Validation[Session] =
    run(response, session, checks.filter(_.scope.onMessage))

  /** Status and trailer checks, run at the close; without a status check, a status other than OK fails. */
  def checkClose[T](response: GrpcResponse[T], session: Session, checks: Seq[GrpcCheck[T]]): Validation[Session] = {
    val statusChecked =
      if (response.status.isOk || checks.exists(_.scope == GrpcCheck.Status)) session.success
      else Failure(s"status.find.is(OK), but actually found ${describe(response.status)}")
    statusChecked.flatMap(run(response, _, checks.filterNot(_.scope.onMessage)))
  }

  private def run[T](response: GrpcResponse[T], session: Session, checks: Seq[GrpcCheck[T]]): Validation[Session] =
    checks.foldLeft(session.success)((checked, check) => checked.flatMap(check.check(response, _)))

  /**
   * Records only the request name, the two timestamps, OK or KO and the failure message. Gatling's
   * own StatsEngine.logResponse also takes the scenario name, the enclosing groups and a response
   * code, none of which this stub passes.
   */
  def log(ctx: ScenarioContext, name: String, start: Long, end: Long, result: Validation[?]): Unit = result match {
    case Failure(message) => ctx.statsEngine.logResponse(name, start, end, ok = false, Some(message))
    case _                => ctx.statsEngine.logResponse(name, start, end, ok = true, None)
  }
}
