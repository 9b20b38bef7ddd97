/** Stand-in for the engine's check: validates a response against a session, may save a value. */
package io.gatling.core.check

import io.gatling.commons.validation.Validation
import io.gatling.core.session.Session

trait Check[R] {
  def check(response: R, session: Session): Validation[Session]
}

/** How a protocol turns its response into the checked value, and the check type it builds. */
trait CheckMaterializer[T, C, R, P] {
  def preparer: R => Validation[P]
  def specialize(check: Check[R]): C
}
