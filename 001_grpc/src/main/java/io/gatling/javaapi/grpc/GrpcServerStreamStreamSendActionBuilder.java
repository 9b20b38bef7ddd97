package io.gatling.javaapi.grpc;

import io.gatling.javaapi.core.ActionBuilder;

/** Action sending a server stream's request: opens the stream, sends and half-closes. */
public final class GrpcServerStreamStreamSendActionBuilder<ReqT, RespT> implements ActionBuilder {

  private final io.gatling.core.action.builder.ActionBuilder wrapped;

  GrpcServerStreamStreamSendActionBuilder(io.gatling.core.action.builder.ActionBuilder wrapped) {
    this.wrapped = wrapped;
  }

  /**
   * Returns the wrapped Scala action builder.
   *
   * <p><b>WARNING:</b> This is an internal API, not meant to be called by Java users.
   *
   * @return the wrapped Scala action builder
   */
  @Override
  public io.gatling.core.action.builder.ActionBuilder asScala() {
    return wrapped;
  }
}
