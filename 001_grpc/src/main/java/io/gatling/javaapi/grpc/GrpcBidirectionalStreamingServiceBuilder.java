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

/** Fluent API builder for gRPC bidirectional stream calls */
public final class GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> implements GrpcHeaders<GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT>, io.gatling.grpc.service.builder.GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT>> {

    /**
     * Scala builder behind this facade; it is never reassigned, and every setter returns a new
     * facade instead.
     */
    private final io.gatling.grpc.service.builder.GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> wrapped;

    /**
     * Package-private: instances come from Grpc.bidiStream.
     */
    GrpcBidirectionalStreamingServiceBuilder(io.gatling.grpc.service.builder.GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Applies f to the wrapped builder and wraps the result, so this instance keeps its reference
     * and can serve as a base for several variants.
     */
    @Override
    public GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> make(Function<io.gatling.grpc.service.builder.GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT>, io.gatling.grpc.service.builder.GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT>> f) {
        return new GrpcBidirectionalStreamingServiceBuilder<>(f.apply(wrapped));
    }

    /**
     * Call credentials to be used
     *
     * @param callCredentials credentials to be used
     * @return a new builder with the configured call credentials
     */
    public @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> callCredentials(@NonNull Function<Session, CallCredentials> callCredentials) {
        // Credentials computed from each virtual user's session when the call is made.
        return make(b -> b.callCredentials(Expressions.javaFunctionToExpression(callCredentials)));
    }

    /**
     * Call credentials to be used
     *
     * @param callCredentialsEl Expression Language String which resolves to call credentials
     * @return a new builder with the configured call credentials
     */
    public @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> callCredentials(@NonNull String callCredentialsEl) {
        // The string is resolved against the session and must yield a CallCredentials value.
        return make(b -> b.callCredentials(Expressions.toExpression(callCredentialsEl, CallCredentials.class)));
    }

    /**
     * Call credentials to be used
     *
     * @param callCredentials credentials to be used
     * @return a new builder with the configured call credentials
     */
    public @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> callCredentials(@NonNull CallCredentials callCredentials) {
        // The same credentials object is used for every session.
        return make(b -> b.callCredentials(Expressions.toStaticValueExpression(callCredentials)));
    }

    /**
     * Sets criteria on the response payload
     *
     * @param checks the checks to be executed on the response
     * @return a new builder with the configured checks for the response
     */
    public @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> check(@NonNull CheckBuilder... checks) {
        // Varargs are only viewed as a list; all check overloads end in the list version.
        return check(Arrays.asList(checks));
    }

    /**
     * Sets criteria on the response payload
     *
     * @param checks a list containing the checks to be executed on the response
     * @return a new builder with the configured checks for the response
     */
    public @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> check(@NonNull List<CheckBuilder> checks) {
        return make(b -> b.check(GrpcChecks.toScalaChecks(checks)));
    }

    /**
     * Sets a deadline after the specified number of seconds the call will be aborted if not yet received.
     *
     * @param seconds seconds after a response should be aborted if not yet received
     * @return a new builder with the configured deadline for the response
     */
    public @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> deadlineAfter(long seconds) {
        // Whole seconds only, so 5 becomes a 5-second Duration; use the Duration overload for
        // finer values.
        return deadlineAfter(Duration.ofSeconds(seconds));
    }

    /**
     * Sets a deadline after the specified duration the call will be aborted if not yet received.
     *
     * @param duration duration after which a response should be aborted if not yet received
     * @return a new builder with the configured deadline for the response
     */
    public @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> deadlineAfter(@NonNull Duration duration) {
        // The Java Duration is converted to a Scala duration before reaching the wrapped builder.
        return make(b -> b.deadlineAfter(Converters.toScalaDuration(duration)));
    }

    /**
     * Sets name for a single message request
     *
     * @param requestName the name of the request
     * @return a new builder with the configured name for the request
     */
    public @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> messageRequestName(@NonNull String requestName) {
        // The string is turned into a Gatling expression, so it may refer to session attributes.
        return make(b -> b.messageRequestName(Expressions.toStringExpression(requestName)));
    }

    /**
     * Sets name for a single message request
     *
     * @param requestName the name of the request
     * @return a new builder with the configured name for the request
     */
    public @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> messageRequestName(@NonNull Function<Session, String> requestName) {
        // Function variant: the name is computed from the session each time.
        return make(b -> b.messageRequestName(Expressions.javaFunctionToExpression(requestName)));
    }

    /**
     * Converts the Java enum to the engine's policy value through toScalaEnum.
     */
    public @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> messageResponseTimePolicy(GrpcDsl.@NonNull MessageResponseTimePolicy policy) {
        return make(b -> b.messageResponseTimePolicy(policy.toScalaEnum()));
    }

    /**
     * Sets the server configuration to use.
     *
     * @param serverConfiguration the name of the server configuration
     * @return a new builder with the configured server configuration
     */
    public @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> serverConfiguration(@NonNull String serverConfiguration) {
        // Taken as a plain name, not an expression, so it is fixed for all sessions.
        return make(b -> b.serverConfiguration(serverConfiguration));
    }

    /**
     * Sets name for a stream request.
     *
     * @param requestName the name of the request
     * @return a new builder with the configured request name for the streaming request
     */
    public @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> streamName(@NonNull String requestName) {
        // Plain string, unlike messageRequestName, so it is not resolved per session.
        return make(b -> b.streamName(requestName));
    }

    /**
     * Creates an action starting the bidirectional stream.
     *
     * @return an action builder starting the stream
     */
    public @NonNull ActionBuilder start() {
        // The method reference defers wrapped.start until the ActionBuilder is asked for its
        // action, once per call.
        return wrapped::start;
    }

    /**
     * The same request object is sent to every session, since the wrapping function ignores its
     * argument.
     */
    public @NonNull ActionBuilder send(@NonNull ReqT request) {
        return send(session -> request);
    }

    public @NonNull ActionBuilder send(@NonNull Function<Session, ReqT> request) {
        // The Java function is converted inside the lambda, so conversion happens each time the
        // action builder is built.
        return () -> wrapped.send(Expressions.javaFunctionToExpression(request));
    }

    public @NonNull ActionBuilder halfClose() {
        // Ends the client side of the stream; responses may still arrive afterwards.
        return wrapped::halfClose;
    }

    /**
     * The callback receives the inbound messages and the current session, and returns the session
     * to continue with.
     */
    public @NonNull ActionBuilder processUnmatchedMessages(BiFunction<List<GrpcInboundMessage<RespT>>, Session, Session> processMessages) {
        return () -> wrapped.processUnmatchedMessages(io.gatling.javaapi.grpc.internal.Expressions.processMessagesToExpression(processMessages));
    }

    public @NonNull GrpcBidiStreamAwaitStreamEndActionBuilder<ReqT, RespT> awaitStreamEnd() {
        // Awaits the stream end without a reconcile step.
        return new GrpcBidiStreamAwaitStreamEndActionBuilder<>(wrapped.awaitStreamEnd());
    }

    public @NonNull GrpcBidiStreamAwaitStreamEndActionBuilder<ReqT, RespT> awaitStreamEnd(@NonNull BiFunction<Session, Session, Session> reconcile) {
        // reconcile takes two sessions and returns the one the scenario continues with.
        return new GrpcBidiStreamAwaitStreamEndActionBuilder<>(wrapped.awaitStreamEnd(io.gatling.javaapi.grpc.internal.Expressions.reconcileBiFunctionToExpression(reconcile)));
    }

    public @NonNull GrpcBidiStreamAwaitStreamEndActionBuilder<ReqT, RespT> awaitStreamEndAndProcessUnmatchedMessages(@NonNull BiFunction<List<GrpcInboundMessage<RespT>>, Session, Session> processMessages) {
        // Combines awaiting the end with handling unmatched messages; no reconcile step here.
        return new GrpcBidiStreamAwaitStreamEndActionBuilder<>(wrapped.awaitStreamEndAndProcessUnmatchedMessages(io.gatling.javaapi.grpc.internal.Expressions.processMessagesToExpression(processMessages)));
    }

    public @NonNull GrpcBidiStreamAwaitStreamEndActionBuilder<ReqT, RespT> awaitStreamEndAndProcessUnmatchedMessages(
        @NonNull GrpcProcessMessagesAndReconcile<RespT> processMessagesAndReconcile) {
        // Single callback that both handles inbound messages and reconciles the two sessions.
        return new GrpcBidiStreamAwaitStreamEndActionBuilder<>(wrapped.awaitStreamEndAndProcessUnmatchedMessages(io.gatling.javaapi.grpc.internal.Expressions.processMessagesAndReconcileToExpression(processMessagesAndReconcile)));
    }

    public @NonNull ActionBuilder cancel() {
        // Deferred the same way as start: wrapped.cancel runs when the action is built.
        return wrapped::cancel;
    }
}
