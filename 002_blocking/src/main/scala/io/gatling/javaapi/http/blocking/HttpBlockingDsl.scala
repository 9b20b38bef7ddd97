package io.gatling.javaapi.http.blocking

import io.gatling.core.action.builder.SessionHookBuilder
import io.gatling.javaapi.core.{ ChainBuilder, Session }

/** Entry point of the blocking HTTP DSL. */
object HttpBlockingDsl {

  /** Returns a new HttpBlocking with its own client. */
  def httpBlocking: HttpBlocking = new HttpBlocking(new GatlingBlockingHttpClient)

  /** Runs session functions that may send requests with the client. */
  final class HttpBlocking(val client: GatlingBlockingHttpClient) {

    /**
     * Returns a chain running the function; the session it returns goes on, and if it throws the
     * session is marked as failed instead.
     */
    def exec(f: HttpBlocking.ExceptionThrowingSessionFunction): ChainBuilder =
      HttpBlockings.toChainBuilder(new SessionHookBuilder(HttpBlockings.exceptionThrowingSessionFunctionToExpression(f)))
  }

  object HttpBlocking {

    /** A session function allowed to throw checked exceptions. */
    @FunctionalInterface
    trait ExceptionThrowingSessionFunction {
      @throws[Exception]
      def apply(session: Session): Session
    }
  }
}
