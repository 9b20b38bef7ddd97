/*
 * Wraps a gRPC unary service builder for Java callers; each method delegates to the wrapped
 * builder and returns a fresh wrapper, so this instance is never modified, and send ends the chain
 * by producing an action builder.
 */
package io.gatling.javaapi.grpc;

import io.gatling.javaapi.core.Session;
import io.gatling.javaapi.core.internal.Expressions;

import java.util.function.Function;

import org.jspecify.annotations.NonNull;

public final class GrpcUnaryServiceBuilder<ReqT, RespT> {

  private final io.gatling.grpc.service.builder.GrpcUnaryServiceBuilder<ReqT, RespT> wrapped;

  /**
   * Package-private, so only code in this package creates these wrappers.
   */
  GrpcUnaryServiceBuilder(io.gatling.grpc.service.builder.GrpcUnaryServiceBuilder<ReqT, RespT> wrapped) {
    this.wrapped = wrapped;
  }

  public @NonNull GrpcUnaryServiceBuilder<ReqT, RespT> serverConfiguration(@NonNull String serverAlias) {
    return new GrpcUnaryServiceBuilder<>(wrapped.serverConfiguration(serverAlias));
  }

  public @NonNull GrpcUnaryActionBuilder<ReqT, RespT> send(@NonNull ReqT payload) {
    return new GrpcUnaryActionBuilder<>(wrapped.send(payload));
  }

  public @NonNull GrpcUnaryActionBuilder<ReqT, RespT> send(@NonNull Function<Session, ReqT> payload) {
    // The Session function is converted into the wrapped builder's expression form, so the payload
    // is computed from each Session.
    return new GrpcUnaryActionBuilder<>(wrapped.send(Expressions.javaFunctionToExpression(payload)));
  }
}
