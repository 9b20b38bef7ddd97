package io.gatling.javaapi.grpc.internal;

import io.gatling.javaapi.core.CheckBuilder;

/**
 * A gRPC check type
 */
public enum GrpcCheckType implements CheckBuilder.CheckType {
  /**
   * One constant per part of a gRPC call a check can inspect.
   */
  Status, Header, Trailer, Response
}
