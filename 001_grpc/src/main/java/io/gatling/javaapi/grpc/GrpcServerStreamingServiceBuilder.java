/*
 * Exposes a server-streaming gRPC service to Java scenarios. Configuration methods cover
 * credentials, checks, deadline, message request name, response-time policy, server configuration
 * and stream name. They go through make and return new wrappers around the transformed Scala
 * service builder. Action methods (send, processUnmatchedMessages, the awaitStreamEnd variants and
 * cancel) build scenario steps from the Scala builder this wrapper holds. Java callbacks over
 * sessions and lists of inbound messages are converted to Scala expressions by the gRPC module's
 * internal Expressions helper.
 */
package io.gatling.javaapi.grpc;

import io.gatling.grpc.action.GrpcInboundMessage;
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
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;

public final class GrpcServerStreamingServiceBuilder<ReqT, RespT>
    implements GrpcHeaders<
        GrpcServerStreamingServiceBuilder<ReqT, RespT>,
        io.gatling.grpc.service.builder.GrpcServerStreamingServiceBuilder<ReqT, RespT>> {

  /**
   * Final reference to the Scala service builder; both the configuration methods and the action
   * methods read it.
   */
  private final io.gatling.grpc.service.builder.GrpcServerStreamingServiceBuilder<ReqT, RespT>
      wrapped;

  GrpcServerStreamingServiceBuilder(
      io.gatling.grpc.service.builder.GrpcServerStreamingServiceBuilder<ReqT, RespT> wrapped) {
    this.wrapped = wrapped;
  }

  @Override
  public GrpcServerStreamingServiceBuilder<ReqT, RespT> make(
      Function<
              io.gatling.grpc.service.builder.GrpcServerStreamingServiceBuilder<ReqT, RespT>,
              io.gatling.grpc.service.builder.GrpcServerStreamingServiceBuilder<ReqT, RespT>>
          make) {
    // Wraps the transform's result in a new instance and leaves this one untouched, so each
    // chained configuration call must use the returned builder.
    return new GrpcServerStreamingServiceBuilder<>(make.apply(this.wrapped));
  }

  /** @see GrpcServerStreamingServiceBuilder#callCredentials(Expression) */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> callCredentials(
      @NonNull CallCredentials callCredentials) {
    // A fixed credentials object becomes a static-value expression that yields the same object for
    // every session.
    return make(b -> b.callCredentials(Expressions.toStaticValueExpression(callCredentials)));
  }

  /** @see GrpcServerStreamingServiceBuilder#callCredentials(Expression) */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> callCredentials(@NonNull String callCredentialsEl) {
    // The string is converted by toExpression into an expression typed as CallCredentials,
    // resolved against each session.
    return make(b -> b.callCredentials(Expressions.toExpression(callCredentialsEl, CallCredentials.class)));
  }

  /** @see GrpcServerStreamingServiceBuilder#callCredentials(Function1) */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> callCredentials(
      @NonNull Function<Session, CallCredentials> callCredentials) {
    // The function is wrapped as an expression and applied to the session at evaluation time.
    return make(b -> b.callCredentials(Expressions.javaFunctionToExpression(callCredentials)));
  }

  /** @see GrpcServerStreamingServiceBuilder#check(Seq) */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> check(@NonNull CheckBuilder... checks) {
    // Varargs are viewed as a list and delegated to the List overload, so both forms convert
    // checks identically.
    return check(Arrays.asList(checks));
  }

  /** @see GrpcServerStreamingServiceBuilder#check(Seq) */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> check(@NonNull List<CheckBuilder> checks) {
    // GrpcChecks.toScalaChecks converts the Java check builders into the Scala checks the wrapped
    // builder expects, keeping list order.
    return make(b -> b.check(GrpcChecks.toScalaChecks(checks)));
  }

  /** @see GrpcServerStreamingServiceBuilder#deadlineAfter(FiniteDuration) */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> deadlineAfter(long seconds) {
    // Seconds become a java.time.Duration and reuse the Duration overload. For example,
    // deadlineAfter(30) becomes Duration.ofSeconds(30), which that overload converts to a Scala
    // duration.
    return deadlineAfter(Duration.ofSeconds(seconds));
  }

  /** @see GrpcServerStreamingServiceBuilder#deadlineAfter(FiniteDuration) */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> deadlineAfter(@NonNull Duration duration) {
    return make(b -> b.deadlineAfter(Converters.toScalaDuration(duration)));
  }

  /** @see GrpcServerStreamingServiceBuilder#messageRequestName(Expression) */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> messageRequestName(
      @NonNull String messageRequestName) {
    // The name goes through toStringExpression, so it is treated as an expression resolved per
    // session rather than as a fixed label.
    return make(b -> b.messageRequestName(Expressions.toStringExpression(messageRequestName)));
  }

  /** @see GrpcServerStreamingServiceBuilder#messageRequestName(Expression) */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> messageRequestName(
      @NonNull Function<Session, String> messageRequestNameFunction) {
    return make(b -> b.messageRequestName(Expressions.javaFunctionToExpression(messageRequestNameFunction)));
  }

  /**
   * Specify a policy for measuring the gRPC response time when receiving a message.
   *
   * @param messageResponseTimePolicy policy for measuring gRPC response time
   * @return the builder
   */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> messageResponseTimePolicy(
      GrpcDsl.@NonNull MessageResponseTimePolicy messageResponseTimePolicy) {
    // The Java enum constant is translated to its Scala counterpart through toScalaEnum before
    // reaching the wrapped builder.
    return make(b -> b.messageResponseTimePolicy(messageResponseTimePolicy.toScalaEnum()));
  }

  /**
   * Specify a function computing the initial timestamp used for measuring the gRPC response time
   * when receiving a message.
   *
   * @param messageResponseTimePolicy policy for measuring gRPC response time
   * @return the builder
   */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> messageResponseTimePolicy(
      GrpcDsl.MessageResponseTimePolicy.@NonNull InitialTimestampFunction<RespT> messageResponseTimePolicy) {
    // The initial-timestamp function is converted with its own toScala method, giving the Scala
    // builder a policy that depends on the received message type RespT.
    return make(b -> b.messageResponseTimePolicy(messageResponseTimePolicy.toScala()));
  }

  /** @see GrpcServerStreamingServiceBuilder#serverConfiguration(String) */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> serverConfiguration(
      @NonNull String serverConfiguration) {
    return make(b -> b.serverConfiguration(serverConfiguration));
  }

  /** @see GrpcServerStreamingServiceBuilder#streamName(String) */
  public @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> streamName(@NonNull String streamName) {
    return make(b -> b.streamName(streamName));
  }

  /** @see GrpcServerStreamingServiceBuilder#send(Object) */
  public @NonNull GrpcServerStreamStreamSendActionBuilder<ReqT, RespT> send(@NonNull ReqT payload) {
    // The payload object is passed as is, so every session sends the same request; the overload
    // below builds a payload per session instead.
    return new GrpcServerStreamStreamSendActionBuilder<>(wrapped.send(payload));
  }

  /** @see GrpcServerStreamingServiceBuilder#send(Function) */
  public @NonNull GrpcServerStreamStreamSendActionBuilder<ReqT, RespT> send(
      @NonNull Function<Session, ReqT> payloadFunction) {
    // The payload function is wrapped as an expression, so a request can be built from each
    // virtual user's session.
    return new GrpcServerStreamStreamSendActionBuilder<>(
        wrapped.send(Expressions.javaFunctionToExpression(payloadFunction)));
  }

  /** @see GrpcServerStreamingServiceBuilder#processUnmatchedMessages(Expression) */
  public @NonNull ActionBuilder processUnmatchedMessages(
      BiFunction<List<GrpcInboundMessage<RespT>>, Session, Session> processUnmatched) {
    // The lambda itself is the ActionBuilder. Its body runs whenever the Scala action builder is
    // requested, calling processUnmatchedMessages on the wrapped builder with the converted
    // callback.
    return () ->
        wrapped.processUnmatchedMessages(
            io.gatling.javaapi.grpc.internal.Expressions.processMessagesToExpression(
                processUnmatched));
  }

  /** @see GrpcServerStreamingServiceBuilder#awaitStreamEnd() */
  public @NonNull GrpcServerStreamAwaitStreamEndActionBuilder<ReqT, RespT> awaitStreamEnd() {
    // The returned wrapper holds the Scala await-stream-end action builder, with no session
    // callback.
    return new GrpcServerStreamAwaitStreamEndActionBuilder<>(wrapped.awaitStreamEnd());
  }

  /** @see GrpcServerStreamingServiceBuilder#awaitStreamEnd(Expression) */
  public @NonNull GrpcServerStreamAwaitStreamEndActionBuilder<ReqT, RespT> awaitStreamEnd(
      @NonNull BiFunction<Session, Session, Session> reconcile) {
    // The callback takes two sessions and returns one, and reconcileBiFunctionToExpression adapts
    // it to the Scala expression form.
    return new GrpcServerStreamAwaitStreamEndActionBuilder<>(
        wrapped.awaitStreamEnd(
            io.gatling.javaapi.grpc.internal.Expressions.reconcileBiFunctionToExpression(
                reconcile)));
  }

  /** @see GrpcServerStreamingServiceBuilder#awaitStreamEndAndProcessUnmatchedMessages(Expression) */
  public @NonNull GrpcServerStreamAwaitStreamEndActionBuilder<ReqT, RespT> awaitStreamEndAndProcessUnmatchedMessages(
      @NonNull BiFunction<List<GrpcInboundMessage<RespT>>, Session, Session> processUnmatched) {
    // The callback receives the unmatched messages and a session and returns the session to
    // continue with. It is converted by processMessagesToExpression, the same converter used by
    // processUnmatchedMessages.
    return new GrpcServerStreamAwaitStreamEndActionBuilder<>(
        wrapped.awaitStreamEndAndProcessUnmatchedMessages(
            io.gatling.javaapi.grpc.internal.Expressions.processMessagesToExpression(
                processUnmatched)));
  }

  /**
   * @see GrpcServerStreamingServiceBuilder#awaitStreamEndAndProcessUnmatchedMessages(Expression)
   */
  public @NonNull GrpcServerStreamAwaitStreamEndActionBuilder<ReqT, RespT> awaitStreamEndAndProcessUnmatchedMessages(
      @NonNull GrpcProcessMessagesAndReconcile<RespT> processMessagesAndReconcile) {
    // Unlike the BiFunction overload, this callback also receives the forked session (see
    // GrpcProcessMessagesAndReconcile).
    return new GrpcServerStreamAwaitStreamEndActionBuilder<>(
        wrapped.awaitStreamEndAndProcessUnmatchedMessages(
            io.gatling.javaapi.grpc.internal.Expressions.processMessagesAndReconcileToExpression(
                processMessagesAndReconcile)));
  }

  /** @see GrpcServerStreamingServiceBuilder#cancel() */
  public @NonNull ActionBuilder cancel() {
    // The method reference to the wrapped builder's cancel implements ActionBuilder's single
    // abstract method, so cancel runs on this wrapper's Scala builder whenever the Scala action
    // builder is requested.
    return wrapped::cancel;
  }
}
