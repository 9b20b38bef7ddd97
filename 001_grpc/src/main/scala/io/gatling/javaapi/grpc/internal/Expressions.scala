/*
 * Adapts Java gRPC callbacks into the Scala function shapes that return a Validation of the
 * resulting session. Each adapter wraps the Scala sessions in Java Session objects and exposes the
 * message list as a java.util.List view. It then calls the Java function and unwraps the returned
 * session with asScala. Work runs inside safely(), so a non-fatal exception thrown by user code
 * becomes a failed Validation instead of escaping.
 */
package io.gatling.javaapi.grpc.internal

import java.util.{ List => JList }
import java.util.function.BiFunction

import scala.jdk.CollectionConverters._

import io.gatling.commons.validation._
import io.gatling.core.session.{ Session => ScalaSession }
import io.gatling.grpc.action.GrpcInboundMessage
import io.gatling.javaapi.core.Session
import io.gatling.javaapi.grpc.GrpcProcessMessagesAndReconcile

object Expressions {

  def processMessagesToExpression[RespT](
      f: BiFunction[JList[GrpcInboundMessage[RespT]], Session, Session]
  ): (List[GrpcInboundMessage[RespT]], ScalaSession) => Validation[ScalaSession] =
    (messages: List[GrpcInboundMessage[RespT]], session: ScalaSession) =>
      safely() {
        f.apply(
          messages.asJava,
          new Session(session)
        ).asScala.success
      }

  def processMessagesAndReconcileToExpression[RespT](
      f: GrpcProcessMessagesAndReconcile[RespT]
  ): (List[GrpcInboundMessage[RespT]], ScalaSession, ScalaSession) => Validation[ScalaSession] =
    (messages: List[GrpcInboundMessage[RespT]], main: ScalaSession, forked: ScalaSession) =>
      safely() {
        f.apply(
          messages.asJava,
          new Session(main),
          new Session(forked)
        ).asScala.success
      }

  /**
   * Same shape without messages: the Java function receives the main session first and the forked
   * session second.
   */
  def reconcileBiFunctionToExpression(f: BiFunction[Session, Session, Session]): (ScalaSession, ScalaSession) => Validation[ScalaSession] =
    (main: ScalaSession, forked: ScalaSession) =>
      safely() {
        f.apply(
          new Session(main),
          new Session(forked)
        ).asScala.success
      }
}
