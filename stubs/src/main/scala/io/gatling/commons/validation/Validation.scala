/** Stand-in for the engine's validation type: a value or a failure message. */
package io.gatling.commons.validation

/**
 * Only map and flatMap here; the engine's Validation has more combinators.
 */
sealed abstract class Validation[+T] {
  def map[A](f: T => A): Validation[A]
  def flatMap[A](f: T => Validation[A]): Validation[A]
}

final case class Success[+T](value: T) extends Validation[T] {
  override def map[A](f: T => A): Validation[A] = Success(f(value))
  override def flatMap[A](f: T => Validation[A]): Validation[A] = f(value)
}

final case class Failure(message: String) extends Validation[Nothing] {
  override def map[A](f: Nothing => A): Validation[A] = this
  override def flatMap[A](f: Nothing => Validation[A]): Validation[A] = this
}
