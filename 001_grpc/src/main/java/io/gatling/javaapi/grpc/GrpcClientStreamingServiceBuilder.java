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
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;

/** Fluent API builder for gRPC client stream calls */
public final class GrpcClientStreamingServiceBuilder<ReqT, RespT> implements GrpcHeaders<GrpcClientStreamingServiceBuilder<ReqT, RespT>, io.gatling.grpc.service.builder.GrpcClientStreamingServiceBuilder<ReqT, RespT>> {

    /**
     * Scala builder behind this facade; never reassigned, every setter returns a new facade.
     */
    private final io.gatling.grpc.service.builder.GrpcClientStreamingServiceBuilder<ReqT, RespT> wrapped;

    /**
     * Package-private: instances come from Grpc.clientStream.
     */
    GrpcClientStreamingServiceBuilder(io.gatling.grpc.service.builder.GrpcClientStreamingServiceBuilder<ReqT, RespT> wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public GrpcClientStreamingServiceBuilder<ReqT, RespT> make(Function<io.gatling.grpc.service.builder.GrpcClientStreamingServiceBuilder<ReqT, RespT>, io.gatling.grpc.service.builder.GrpcClientStreamingServiceBuilder<ReqT, RespT>> f) {
        // Wraps the result of f in a new facade, so the current one stays usable as a base.
        return new GrpcClientStreamingServiceBuilder<>(f.apply(wrapped));
    }

    /**
     * Call credentials to be used
     *
     * @param callCredentials credentials to be used
     * @return a new builder with the configured call credentials
     */
    public @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> callCredentials(@NonNull CallCredentials callCredentials) {
        // The same credentials object serves every session.
        return make(b -> b.callCredentials(Expressions.toStaticValueExpression(callCredentials)));
    }

    /**
     * Call credentials to be used
     *
     * @param callCredentialsEl Expression Language String which resolves to call credentials
     * @return a new builder with the configured call credentials
     */
    public @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> callCredentials(@NonNull String callCredentialsEl) {
        // Resolved against the session; the result must be a CallCredentials value.
        return make(b -> b.callCredentials(Expressions.toExpression(callCredentialsEl, CallCredentials.class)));
    }

    /**
     * Call credentials to be used
     *
     * @param callCredentials credentials to be used
     * @return a new builder with the configured call credentials
     */
    public @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> callCredentials(@NonNull Function<Session, CallCredentials> callCredentials) {
        // Computed from each session when the call is made.
        return make(b -> b.callCredentials(Expressions.javaFunctionToExpression(callCredentials)));
    }

    /**
     * Sets criteria on the response payload
     *
     * @param checks the checks to be executed on the response
     * @return a new builder with the configured checks for the response
     */
    public @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> check(@NonNull CheckBuilder... checks) {
        // Varargs are only viewed as a list; the list overload does the work.
        return check(Arrays.asList(checks));
    }

    /**
     * Sets criteria on the response payload
     *
     * @param checks a list containing the checks to be executed on the response
     * @return a new builder with the configured checks for the response
     */
    public @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> check(@NonNull List<CheckBuilder> checks) {
        return make(b -> b.check(GrpcChecks.toScalaChecks(checks)));
    }

    /**
     * Sets a deadline after the specified number of seconds the call will be aborted if not yet received.
     *
     * @param seconds seconds after a response should be aborted if not yet received
     * @return a new builder with the configured deadline for the response
     */
    public @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> deadlineAfter(long seconds) {
        // Whole seconds only, so 5 becomes a 5-second Duration; the Duration overload allows finer
        // values.
        return deadlineAfter(Duration.ofSeconds(seconds));
    }

    /**
     * Sets a deadline after the specified duration the call will be aborted if not yet received.
     *
     * @param duration duration after which a response should be aborted if not yet received
     * @return a new builder with the configured deadline for the response
     */
    public @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> deadlineAfter(@NonNull Duration duration) {
        // Converted to a Scala duration for the wrapped builder.
        return make(b -> b.deadlineAfter(Converters.toScalaDuration(duration)));
    }

    /**
     * Sets name for a single message request
     *
     * @param requestName the name of the request
     * @return a new builder with the configured name for the request
     */
    public @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> messageRequestName(@NonNull String requestName) {
        // Turned into a Gatling expression, so session attributes may be referenced.
        return make(b -> b.messageRequestName(Expressions.toStringExpression(requestName)));
    }

    /**
     * Sets name for a single message request
     *
     * @param requestName the name of the request
     * @return a new builder with the configured name for the request
     */
    public @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> messageRequestName(@NonNull Function<Session, String> requestName) {
        // The name is computed from the session each time.
        return make(b -> b.messageRequestName(Expressions.javaFunctionToExpression(requestName)));
    }

    /**
     * Converts the Java enum to the engine's policy value.
     */
    public @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> messageResponseTimePolicy(GrpcDsl.@NonNull MessageResponseTimePolicy policy) {
        return make(b -> b.messageResponseTimePolicy(policy.toScalaEnum()));
    }

    /**
     * Sets the server configuration to use.
     *
     * @param serverConfiguration the name of the server configuration
     * @return a new builder with the configured server configuration
     */
    public @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> serverConfiguration(@NonNull String serverConfiguration) {
        // Plain name, identical for all sessions.
        return make(b -> b.serverConfiguration(serverConfiguration));
    }

    /**
     * Sets name for a stream request.
     *
     * @param requestName the name of the request
     * @return a new builder with the configured request name for the streaming request
     */
    public @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> streamName(@NonNull String requestName) {
        // Plain string, not resolved per session, unlike messageRequestName.
        return make(b -> b.streamName(requestName));
    }

    /**
     * Creates an action starting the client stream.
     *
     * @return an action builder starting the stream
     */
    public @NonNull ActionBuilder start() {
        // Method reference: wrapped.start runs only when the ActionBuilder is asked for its
        // action.
        return wrapped::start;
    }

    public @NonNull ActionBuilder send(@NonNull ReqT request) {
        // Every session sends this same object; the wrapping function ignores its argument.
        return send(session -> request);
    }

    public @NonNull ActionBuilder send(@NonNull Function<Session, ReqT> request) {
        // Conversion happens inside the lambda, each time the action builder is built.
        return () -> wrapped.send(Expressions.javaFunctionToExpression(request));
    }

    /**
     * Ends the client side; for a client stream this is what lets the single response arrive.
     */
    public @NonNull ActionBuilder halfClose() {
        return wrapped::halfClose;
    }

    /**
     * Unlike the bidirectional builder, there is no variant that handles unmatched messages here.
     */
    public @NonNull GrpcClientStreamAwaitStreamEndActionBuilder<ReqT, RespT> awaitStreamEnd() {
        return new GrpcClientStreamAwaitStreamEndActionBuilder<>(wrapped.awaitStreamEnd());
    }

    public @NonNull GrpcClientStreamAwaitStreamEndActionBuilder<ReqT, RespT> awaitStreamEnd(@NonNull BiFunction<Session, Session, Session> reconcile) {
        // reconcile takes two sessions and returns the one the scenario continues with.
        return new GrpcClientStreamAwaitStreamEndActionBuilder<>(wrapped.awaitStreamEnd(io.gatling.javaapi.grpc.internal.Expressions.reconcileBiFunctionToExpression(reconcile)));
    }

    public @NonNull ActionBuilder cancel() {
        // Deferred: wrapped.cancel runs when the action is built.
        return wrapped::cancel;
    }
}
