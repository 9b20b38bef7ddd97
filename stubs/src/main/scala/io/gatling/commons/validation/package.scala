/** Stand-in for the engine's validation helpers. */
package io.gatling.commons

import scala.util.control.NonFatal

package object validation {

  implicit final class SuccessWrapper[T](private val value: T) extends AnyVal {
    def success: Validation[T] = Success(value)
  }

  /** Runs the block; a thrown exception becomes a Failure with its message. */
  def safely[T](errorMapper: String => String = identity)(f: => Validation[T]): Validation[T] =
    try f
    catch { case NonFatal(e) => Failure(errorMapper(Option(e.getMessage).getOrElse(e.getClass.getName))) }
}
