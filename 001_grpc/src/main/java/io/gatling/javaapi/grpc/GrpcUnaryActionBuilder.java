/*
 * Wraps the Scala unary gRPC action builder for Java. Because the class is itself an
 * ActionBuilder, a configured instance can be placed in a scenario directly, and asScala hands
 * over the Scala builder. Settings such as credentials, checks and deadline go through make and
 * each yields a new wrapper.
 */
package io.gatling.javaapi.grpc;

import io.gatling.javaapi.core.ActionBuilder;
import io.gatling.javaapi.core.CheckBuilder;
import io.gatling.javaapi.core.Session;
import io.gatling.javaapi.core.internal.Converters;
import io.gatling.javaapi.core.internal.Expressions;
import io.gatling.javaapi.grpc.internal.GrpcChecks;
import io.grpc.CallCredentials;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;

public final class GrpcUnaryActionBuilder<ReqT, RespT>
    implements ActionBuilder,
        GrpcHeaders<
            GrpcUnaryActionBuilder<ReqT, RespT>,
            io.gatling.grpc.action.builder.GrpcUnaryActionBuilder<ReqT, RespT>> {

  /**
   * Final reference to the Scala unary action builder; each configuration step produces a new
   * wrapper rather than changing this field.
   */
  private final io.gatling.grpc.action.builder.GrpcUnaryActionBuilder<ReqT, RespT> wrapped;

  GrpcUnaryActionBuilder(
      io.gatling.grpc.action.builder.GrpcUnaryActionBuilder<ReqT, RespT> wrapped) {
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
    // Returns the field with no conversion, since the Scala unary builder is already a core action
    // builder.
    return wrapped;
  }

  @Override
  public GrpcUnaryActionBuilder<ReqT, RespT> make(
      Function<
              io.gatling.grpc.action.builder.GrpcUnaryActionBuilder<ReqT, RespT>,
              io.gatling.grpc.action.builder.GrpcUnaryActionBuilder<ReqT, RespT>>
          make) {
    // The transform receives this wrapper's Scala builder and its result goes into a new wrapper,
    // so only the returned instance carries the new setting.
    return new GrpcUnaryActionBuilder<>(make.apply(this.wrapped));
  }

  /** @see GrpcUnaryActionBuilder#callCredentials(Function1) */
  public @NonNull GrpcUnaryActionBuilder<ReqT, RespT> callCredentials(
      @NonNull Function<Session, CallCredentials> callCredentialsFunction) {
    // The function is wrapped as an expression and applied to the session when the credentials are
    // needed.
    return make(b -> b.callCredentials(Expressions.javaFunctionToExpression(callCredentialsFunction)));
  }

  /** @see GrpcUnaryActionBuilder#callCredentials(Expression) **/
  public @NonNull GrpcUnaryActionBuilder<ReqT, RespT> callCredentials(@NonNull String callCredentialsEl) {
    // toExpression resolves the string against the session to a CallCredentials instance.
    return make(b -> b.callCredentials(Expressions.toExpression(callCredentialsEl, CallCredentials.class)));
  }

  /** @see GrpcUnaryActionBuilder#callCredentials(Expression) **/
  public @NonNull GrpcUnaryActionBuilder<ReqT, RespT> callCredentials(
      @NonNull CallCredentials callCredentials) {
    // A fixed object becomes a static-value expression, giving every session the same credentials.
    return make(b -> b.callCredentials(Expressions.toStaticValueExpression(callCredentials)));
  }

  /** @see GrpcUnaryActionBuilder#check(Seq) */
  public @NonNull GrpcUnaryActionBuilder<ReqT, RespT> check(@NonNull CheckBuilder... checks) {
    // Varargs delegate to the List overload, so both forms convert checks the same way.
    return check(Arrays.asList(checks));
  }

  /** @see GrpcUnaryActionBuilder#check(Seq) */
  public @NonNull GrpcUnaryActionBuilder<ReqT, RespT> check(@NonNull List<CheckBuilder> checks) {
    // GrpcChecks.toScalaChecks turns the Java check builders into the Scala checks passed to the
    // wrapped builder.
    return make(b -> b.check(GrpcChecks.toScalaChecks(checks)));
  }

  /** @see GrpcUnaryActionBuilder#deadlineAfter(FiniteDuration) */
  public @NonNull GrpcUnaryActionBuilder<ReqT, RespT> deadlineAfter(long seconds) {
    // For example, deadlineAfter(10) becomes Duration.ofSeconds(10) and is handled by the Duration
    // overload.
    return deadlineAfter(Duration.ofSeconds(seconds));
  }

  /** @see GrpcUnaryActionBuilder#deadlineAfter(FiniteDuration) */
  public @NonNull GrpcUnaryActionBuilder<ReqT, RespT> deadlineAfter(@NonNull Duration duration) {
    // The Java Duration is converted to a Scala duration before it reaches the wrapped builder's
    // deadlineAfter.
    return make(b -> b.deadlineAfter(Converters.toScalaDuration(duration)));
  }
}
