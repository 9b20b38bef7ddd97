/** Stand-in for the engine's action builders. */
package io.gatling.core.action.builder

import io.gatling.commons.validation.{ Failure, Success }
import io.gatling.core.action.Action
import io.gatling.core.session.{ Expression, Session }
import io.gatling.core.structure.ScenarioContext

/** What a chain can hold: an action builder or another chain. */
trait Executable

trait ActionBuilder extends Executable {
  def build(ctx: ScenarioContext, next: Action): Action
}

/** Runs a session function: its result is the next session; a Failure marks the session failed. */
final class SessionHookBuilder(sessionFunction: Expression[Session]) extends ActionBuilder {
  override def build(ctx: ScenarioContext, next: Action): Action = new Action {
    override def name: String = "sessionHook"
    override def execute(session: Session): Unit = sessionFunction(session) match {
      case Success(newSession) => next.execute(newSession)
      case Failure(message) =>
        System.err.println(s"Session function failed: $message")
        next.execute(session.markAsFailed)
    }
  }
}
