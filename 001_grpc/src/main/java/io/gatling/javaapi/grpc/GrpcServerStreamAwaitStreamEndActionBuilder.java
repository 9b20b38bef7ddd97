package io.gatling.javaapi.grpc;

import io.gatling.javaapi.core.ActionBuilder;

/** Action awaiting a server stream's end. */
public final class GrpcServerStreamAwaitStreamEndActionBuilder<ReqT, RespT> implements ActionBuilder {

  private final io.gatling.core.action.builder.ActionBuilder wrapped;

  GrpcServerStreamAwaitStreamEndActionBuilder(io.gatling.core.action.builder.ActionBuilder wrapped) {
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
