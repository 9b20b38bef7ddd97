/** Stand-in for the engine's action: does its work, then calls the next action. */
package io.gatling.core.action

import io.gatling.core.session.Session

trait Action {
  def name: String
  def execute(session: Session): Unit
}
