/** Stand-in for the gRPC core's checks: a check on a call's outcome that knows when it runs. */
package io.gatling.grpc.check

import io.gatling.commons.validation.Validation
import io.gatling.core.check.Check
import io.gatling.core.session.Session

import io.grpc.{ Metadata, Status }

/** What a check reads: headers and message on each received message; status and trailers at the close. */
final case class GrpcResponse[+T](headers: Metadata, message: Option[T], status: Status, trailers: Metadata)

final case class GrpcCheck[T](wrapped: Check[GrpcResponse[T]], scope: GrpcCheck.Scope) extends Check[GrpcResponse[T]] {
  override def check(response: GrpcResponse[T], session: Session): Validation[Session] = wrapped.check(response, session)
}

object GrpcCheck {
  sealed trait Scope {
    /** Header and response checks run on every received message, status and trailer checks at the close. */
    def onMessage: Boolean = this == Header || this == Response
  }
  case object Status extends Scope
  case object Header extends Scope
  case object Trailer extends Scope
  case object Response extends Scope
}

trait GrpcHeaderCheckType
trait GrpcTrailerCheckType
trait GrpcResponseCheckType
