/*
 * Adapts the Scala gRPC server configuration builder for Java. The class holds one Scala builder,
 * and each option method hands a transform to make, which wraps the transform's result in a new
 * Java builder. Call credentials accept a fixed object, an expression string or a function of the
 * Session. Channel credentials accept the same three forms, but the fixed object is passed through
 * unwrapped. The string and function forms become Gatling expressions evaluated against a virtual
 * user's session. GrpcProtocolBuilder.serverConfigurations later retrieves the Scala builder
 * through asScala.
 */
package io.gatling.javaapi.grpc;

import io.gatling.javaapi.core.Session;
import io.gatling.javaapi.core.internal.Expressions;
import io.grpc.CallCredentials;
import io.grpc.ChannelCredentials;

import java.util.function.Function;

import org.jspecify.annotations.NonNull;

/**
 * The first GrpcHeaders type argument is this wrapper and the second is the Scala builder,
 * matching the parameter and return types of make.
 */
public final class GrpcServerConfigurationBuilder
    implements GrpcHeaders<
        GrpcServerConfigurationBuilder, io.gatling.grpc.protocol.GrpcServerConfigurationBuilder> {

  /**
   * Final reference to the Scala builder; a wrapper points at the same Scala builder for its whole
   * life, and new settings produce new wrappers instead.
   */
  private final io.gatling.grpc.protocol.GrpcServerConfigurationBuilder wrapped;

  /**
   * Package-private, so outside code gets instances through package code such as
   * GrpcProtocolBuilder.serverConfiguration and through the chained methods here.
   */
  GrpcServerConfigurationBuilder(
      io.gatling.grpc.protocol.GrpcServerConfigurationBuilder wrapped) {
    this.wrapped = wrapped;
  }

  /**
   * The transform receives this wrapper's Scala builder, and whatever it returns is wrapped anew.
   * The current instance keeps its original reference, so the returned builder is the one to keep
   * using.
   */
  @Override
  public GrpcServerConfigurationBuilder make(
      Function<
              io.gatling.grpc.protocol.GrpcServerConfigurationBuilder,
              io.gatling.grpc.protocol.GrpcServerConfigurationBuilder>
          make) {
    return new GrpcServerConfigurationBuilder(make.apply(this.wrapped));
  }

  /** @see GrpcServerConfigurationBuilder#callCredentials(Expression) */
  public @NonNull GrpcServerConfigurationBuilder callCredentials(
      @NonNull CallCredentials callCredentials) {
    // A fixed CallCredentials object is turned into a static-value expression, so every session
    // resolves to that same object.
    return make(b -> b.callCredentials(Expressions.toStaticValueExpression(callCredentials)));
  }

  /** @see GrpcServerConfigurationBuilder#callCredentials(Expression) */
  public @NonNull GrpcServerConfigurationBuilder callCredentials(@NonNull String callCredentialsEl) {
    // The string is not the credentials itself. Expressions.toExpression turns it into an
    // expression, typed as CallCredentials, that is resolved against the session.
    return make(b -> b.callCredentials(Expressions.toExpression(callCredentialsEl, CallCredentials.class)));
  }

  /** @see GrpcServerConfigurationBuilder#callCredentials(Function1) */
  public @NonNull GrpcServerConfigurationBuilder callCredentials(
      @NonNull Function<Session, CallCredentials> callCredentials) {
    // The Java function is wrapped as a Gatling expression, so it is applied to the session when
    // the expression is evaluated rather than once at build time.
    return make(b -> b.callCredentials(Expressions.javaFunctionToExpression(callCredentials)));
  }

  /** @see GrpcServerConfigurationBuilder#channelCredentials(ChannelCredentials) */
  public @NonNull GrpcServerConfigurationBuilder channelCredentials(
      @NonNull ChannelCredentials credentials) {
    // Unlike the call-credentials overloads, the fixed ChannelCredentials object goes straight to
    // the Scala builder without being wrapped in an expression.
    return make(b -> b.channelCredentials(credentials));
  }

  /** @see GrpcServerConfigurationBuilder#channelCredentials(Expression) */
  public @NonNull GrpcServerConfigurationBuilder channelCredentials(
      @NonNull String channelCredentialsEl) {
    // Handled like the call-credentials string variant, except that the expression is typed as
    // ChannelCredentials.
    return make(b -> b.channelCredentials(Expressions.toExpression(channelCredentialsEl, ChannelCredentials.class)));
  }

  /** @see GrpcServerConfigurationBuilder#channelCredentials(Function1) */
  public @NonNull GrpcServerConfigurationBuilder channelCredentials(
      @NonNull Function<Session, ChannelCredentials> channelCredentials) {
    // The function form is converted to a session expression in the same way as the
    // call-credentials function overload.
    return make(b -> b.channelCredentials(Expressions.javaFunctionToExpression(channelCredentials)));
  }

  /** @see GrpcServerConfigurationBuilder#forAddress(String, int) */
  public @NonNull GrpcServerConfigurationBuilder forAddress(@NonNull String host, int port) {
    return make(b -> this.wrapped.forAddress(host, port));
  }

  /** @see GrpcServerConfigurationBuilder#forTarget(String) */
  public @NonNull GrpcServerConfigurationBuilder forTarget(@NonNull String target) {
    return make(b -> this.wrapped.forTarget(target));
  }

  /** @see GrpcServerConfigurationBuilder#overrideAuthority(String) */
  public @NonNull GrpcServerConfigurationBuilder overrideAuthority(@NonNull String authority) {
    return make(b -> this.wrapped.overrideAuthority(authority));
  }

  /** @see GrpcServerConfigurationBuilder#shareChannel() */
  public @NonNull GrpcServerConfigurationBuilder shareChannel() {
    return make(b -> this.wrapped.shareChannel());
  }

  /** @see GrpcServerConfigurationBuilder#shareSslContext() */
  public @NonNull GrpcServerConfigurationBuilder shareSslContext() {
    return make(b -> this.wrapped.shareSslContext());
  }

  /** @see GrpcServerConfigurationBuilder#useChannelPool(int) */
  public @NonNull GrpcServerConfigurationBuilder useChannelPool(int n) {
    return make(b -> this.wrapped.useChannelPool(n));
  }

  /** @see GrpcServerConfigurationBuilder#usePlaintext() */
  public @NonNull GrpcServerConfigurationBuilder usePlaintext() {
    return make(b -> this.wrapped.usePlaintext());
  }

  /** @see GrpcServerConfigurationBuilder#useInsecureTrustManager() */
  public @NonNull GrpcServerConfigurationBuilder useInsecureTrustManager() {
    return make(b -> this.wrapped.useInsecureTrustManager());
  }

  /** @see GrpcServerConfigurationBuilder#useStandardTrustManager() */
  public @NonNull GrpcServerConfigurationBuilder useStandardTrustManager() {
    return make(b -> this.wrapped.useStandardTrustManager());
  }

  /** @see GrpcServerConfigurationBuilder#useCustomCertificateTrustManager(String) */
  public @NonNull GrpcServerConfigurationBuilder useCustomCertificateTrustManager(
      @NonNull String customCertificate) {
    return make(b -> this.wrapped.useCustomCertificateTrustManager(customCertificate));
  }

  /** @see GrpcServerConfigurationBuilder#useCustomLoadBalancingPolicy(String) */
  public @NonNull GrpcServerConfigurationBuilder useCustomLoadBalancingPolicy(
      @NonNull String loadBalancingPolicyName) {
    return make(b -> this.wrapped.useCustomLoadBalancingPolicy(loadBalancingPolicyName));
  }

  /** @see GrpcServerConfigurationBuilder#useCustomLoadBalancingPolicy(String, String) */
  public @NonNull GrpcServerConfigurationBuilder useCustomLoadBalancingPolicy(
      @NonNull String loadBalancingPolicyName, @NonNull String serviceConfigJson) {
    return make(
        b ->
            this.wrapped.useCustomLoadBalancingPolicy(
                loadBalancingPolicyName, serviceConfigJson));
  }

  /** @see GrpcServerConfigurationBuilder#usePickFirstLoadBalancingPolicy() */
  public @NonNull GrpcServerConfigurationBuilder usePickFirstLoadBalancingPolicy() {
    return make(b -> this.wrapped.usePickFirstLoadBalancingPolicy());
  }

  /** @see GrpcServerConfigurationBuilder#usePickRandomLoadBalancingPolicy() */
  public @NonNull GrpcServerConfigurationBuilder usePickRandomLoadBalancingPolicy() {
    return make(b -> this.wrapped.usePickRandomLoadBalancingPolicy());
  }

  /** @see GrpcServerConfigurationBuilder#useRoundRobinLoadBalancingPolicy() */
  public @NonNull GrpcServerConfigurationBuilder useRoundRobinLoadBalancingPolicy() {
    return make(b -> this.wrapped.useRoundRobinLoadBalancingPolicy());
  }

  /** @see
   *  GrpcServerConfigurationBuilder#unmatchedInboundMessageBufferSize(int) */
  public @NonNull GrpcServerConfigurationBuilder unmatchedInboundMessageBufferSize(
      int unmatchedInboundMessageBufferSize) {
    return make(b -> this.wrapped.unmatchedInboundMessageBufferSize(unmatchedInboundMessageBufferSize));
  }

  /**
   * Returns the wrapped Scala server configuration builder.
   *
   * <p><b>WARNING:</b> This is an internal API, not meant to be called by Java users.
   *
   * @return the wrapped Scala server configuration builder
   */
  public io.gatling.grpc.protocol.GrpcServerConfigurationBuilder asScala() {
    // GrpcProtocolBuilder.serverConfigurations calls this on each configuration to obtain the
    // Scala builder it passes on.
    return this.wrapped;
  }
}
