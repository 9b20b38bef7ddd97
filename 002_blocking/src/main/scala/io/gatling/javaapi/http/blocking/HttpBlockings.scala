/*
 * Adapts Scala-side Gatling pieces for the Java DSL: it turns an executable into a Java chain and
 * wraps a Java session function as a Scala expression.
 */
package io.gatling.javaapi.http.blocking

import io.gatling.commons.validation.*
import io.gatling.core.action.builder.Executable as ScalaExecutable
import io.gatling.core.session.{ Expression as ScalaExpression, Session as ScalaSession }
import io.gatling.javaapi.core.ChainBuilder
import io.gatling.javaapi.core.Session
import io.gatling.javaapi.http.blocking.HttpBlockingDsl.HttpBlocking.ExceptionThrowingSessionFunction

object HttpBlockings {
  /**
   * Starts from the empty chain and appends the executable as a single exec step.
   */
  def toChainBuilder(executable: ScalaExecutable): ChainBuilder = ChainBuilder.EMPTY.make((c: io.gatling.core.structure.ChainBuilder) => c.exec(executable :: Nil))

  /**
   * safely() turns an exception thrown by the Java function into a validation failure instead of
   * letting it escape.
   */
  def exceptionThrowingSessionFunctionToExpression(f: ExceptionThrowingSessionFunction): ScalaExpression[ScalaSession] = (session: ScalaSession) => safely() {
    f.apply(new Session(session)).asScala.success
  }
}
