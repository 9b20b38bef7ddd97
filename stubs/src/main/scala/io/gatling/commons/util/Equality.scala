/** Stand-in for the engine's equality type class, used by the is/not checks. */
package io.gatling.commons.util

trait Equality[T] {
  def equals(left: T, right: T): Boolean
}
