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
   * Receives the unmatched messages, the main session and the stream's forked session, and returns
   * the session the scenario continues with.
   */
  Session apply(
      List<GrpcInboundMessage<RespT>> unmatchedMessages,
      Session session,
      Session forkedSession);
}
