/*
 * Wraps the Scala gRPC protocol builder so Java code can configure it. Each setter goes through
 * make, which applies a transform to the wrapped builder and returns a fresh Java wrapper.
 * protocol() then builds the final Protocol from the Scala builder this wrapper holds. Server
 * configurations are created as GrpcServerConfigurationBuilder wrappers and handed in through
 * serverConfigurations, which unwraps each one.
 */
package io.gatling.javaapi.grpc;

import io.gatling.core.protocol.Protocol;
import io.gatling.javaapi.core.ProtocolBuilder;
import io.gatling.javaapi.core.internal.Converters;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

public final class GrpcProtocolBuilder implements ProtocolBuilder {

  private final io.gatling.grpc.protocol.GrpcProtocolBuilder wrapped;

  GrpcProtocolBuilder(io.gatling.grpc.protocol.GrpcProtocolBuilder wrapped) {
    this.wrapped = wrapped;
  }

  /**
   * This instance is never changed: the transform's result goes into a new wrapper, so callers
   * must keep the returned builder.
   */
  public GrpcProtocolBuilder make(
      Function<io.gatling.grpc.protocol.GrpcProtocolBuilder, io.gatling.grpc.protocol.GrpcProtocolBuilder> transform) {
    return new GrpcProtocolBuilder(transform.apply(this.wrapped));
  }

  /** @see io.gatling.grpc.protocol.GrpcProtocolBuilder#serverConfiguration(String) */
  public @NonNull GrpcServerConfigurationBuilder serverConfiguration(@NonNull String name) {
    return new GrpcServerConfigurationBuilder(this.wrapped.serverConfiguration(name));
  }

  /** @see io.gatling.grpc.protocol.GrpcProtocolBuilder#serverConfigurations(Seq) */
  public @NonNull GrpcProtocolBuilder serverConfigurations(
      @NonNull GrpcServerConfigurationBuilder... servers) {
    // The varargs array is viewed as a list and delegated to the List overload, so both entry
    // points convert the configurations the same way.
    return serverConfigurations(Arrays.asList(servers));
  }

  /** @see io.gatling.grpc.protocol.GrpcProtocolBuilder#serverConfigurations(Seq) */
  public @NonNull GrpcProtocolBuilder serverConfigurations(
      @NonNull List<GrpcServerConfigurationBuilder> servers) {
    // Each Java configuration is unwrapped with asScala, in list order, and the collected list is
    // converted to a Scala Seq before being passed to the wrapped builder.
    return make(
        w ->
            w.serverConfigurations(
                Converters.toScalaSeq(
                    servers.stream()
                        .map(GrpcServerConfigurationBuilder::asScala)
                        .collect(Collectors.toList()))));
  }

  @Override
  public Protocol protocol() {
    // Delegates to build on the Scala builder held by this wrapper, so only settings applied along
    // this wrapper's own chain of make calls are included.
    return wrapped.build();
  }

  /**
   * Returns the wrapped Scala protocol builder.
   *
   * <p><b>WARNING:</b> This is an internal API, not meant to be called by Java users.
   *
   * @return the wrapped Scala protocol builder
   */
  public io.gatling.grpc.protocol.GrpcProtocolBuilder asScala() {
    return this.wrapped;
  }
}
