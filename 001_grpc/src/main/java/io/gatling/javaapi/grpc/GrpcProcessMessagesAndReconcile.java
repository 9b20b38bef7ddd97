package io.gatling.javaapi.grpc;

import io.gatling.grpc.action.GrpcInboundMessage;
import io.gatling.javaapi.core.Session;

import java.util.List;

/**
 * Functional interface containing logic to process unmatched messages and modify session
 *
 * @param <RespT> Response type of protobuf message
 */
@FunctionalInterface
public interface GrpcProcessMessagesAndReconcile<RespT> {
  /**
   * Receives the unmatched messages, the current session and the reconcile session, and returns
   * the session the scenario continues with.
   */
  Session apply(
      List<GrpcInboundMessage<RespT>> unmatchedMessages,
      Session session,
      Session doReconcileSession);
}
