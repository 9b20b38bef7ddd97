package io.gatling.javaapi.grpc;

import io.gatling.commons.validation.Validation;
import io.gatling.core.session.Session;
import io.grpc.MethodDescriptor;

import org.jspecify.annotations.NonNull;

import scala.Function1;
import scala.Option;

/**
 * Use this class when sending a gRPC request. It creates builders for unary, server streaming, client streaming and
 * bidirectional streaming calls, all sharing the same request name.
 */
public final class Grpc {
  /**
   * Session-resolved request name, shared by every builder this instance creates, whatever the
   * call type.
   */
  private final Function1<Session, Validation<String>> requestName;

  /**
   * Package-private: instances come from GrpcDsl.grpc, which turns a plain string or a session
   * function into this expression.
   */
  Grpc(Function1<Session, Validation<String>> requestName) {
    this.requestName = requestName;
  }

  /**
   * Unary call: Create a unary call request action. Unary calls consist of one client request followed by one server response.
   *
   * @param descriptor the descriptor
   * @param <ReqT> the request type
   * @param <RespT> the response type
   * @return a builder for a unary action request call
   */
  public <ReqT, RespT> @NonNull GrpcUnaryServiceBuilder<ReqT, RespT> unary(@NonNull MethodDescriptor<ReqT, RespT> descriptor) {
    // Unlike the streaming builders, the unary builder gets no second, plain-string name, only an
    // empty option.
    return new GrpcUnaryServiceBuilder<>(
        new io.gatling.grpc.service.builder.GrpcUnaryServiceBuilder<>(descriptor, requestName, Option.empty())
    );
  }

  /**
   * Server streaming: Create a server streaming request action. Server streaming calls consist of one client request followed by multiple server responses.
   *
   * @param descriptor the descriptor
   * @param <ReqT> the request type
   * @param <RespT> the response type
   * @return a builder for a server streaming action request call with "grpcServerStream" as the request name.
   */
  public <ReqT, RespT> @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> serverStream(@NonNull MethodDescriptor<ReqT, RespT> descriptor) {
    // The default name is only the second, plain-string name; the session-resolved request name
    // from this instance is still passed alongside it.
    return serverStream(descriptor, "grpcServerStream");
  }

  /**
   * Server streaming: Create a server streaming request action. Server streaming calls consist of one client request followed by multiple server responses.
   *
   * @param descriptor the descriptor
   * @param requestName the request name
   * @param <ReqT> the request type
   * @param <RespT> the response type
   * @return a builder for a server streaming action request call
   */
  public <ReqT, RespT> @NonNull GrpcServerStreamingServiceBuilder<ReqT, RespT> serverStream(@NonNull MethodDescriptor<ReqT, RespT> descriptor, @NonNull String requestName) {
    // Two different names go in: the field (this.requestName) is the session-resolved expression,
    // and the parameter is the fixed string.
    return new GrpcServerStreamingServiceBuilder<>(
        io.gatling.grpc.service.builder.GrpcServerStreamingServiceBuilder.apply(descriptor, this.requestName, requestName)
    );
  }

  /**
   * Client streaming: Create a client streaming request action. Client streaming calls consist of multiple client requests followed by one server response.
   *
   * @param descriptor the descriptor
   * @param <ReqT> the request type
   * @param <RespT> the response type
   * @return a builder for a client streaming action request call with "grpcClientStream" as the request name.
   */
  public <ReqT, RespT> @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> clientStream(@NonNull MethodDescriptor<ReqT, RespT> descriptor) {
      // Builds directly instead of delegating to the two-argument overload as serverStream and
      // bidiStream do, so changes there must be repeated here.
      return new GrpcClientStreamingServiceBuilder<>(
              io.gatling.grpc.service.builder.GrpcClientStreamingServiceBuilder.apply(descriptor, this.requestName, "grpcClientStream")
      );
  }

  /**
   * Client streaming: Create a client streaming request action. Client streaming calls consist of multiple client requests followed by one server response.
   *
   * @param descriptor the descriptor
   * @param requestName the request name
   * @param <ReqT> the request type
   * @param <RespT> the response type
   * @return a builder for a client streaming action request call
   */
  public <ReqT, RespT> @NonNull GrpcClientStreamingServiceBuilder<ReqT, RespT> clientStream(@NonNull MethodDescriptor<ReqT, RespT> descriptor, @NonNull String requestName) {
      // The field is the session-resolved name; the parameter is the fixed string given here.
      return new GrpcClientStreamingServiceBuilder<>(
              io.gatling.grpc.service.builder.GrpcClientStreamingServiceBuilder.apply(descriptor, this.requestName, requestName)
      );
  }

  /**
   * Bidirectional streaming: Create a bidirectional streaming request action. Bidirectional streaming calls consist of multiple client requests and multiple server responses.
   *
   * @param descriptor the descriptor
   * @param <ReqT> the request type
   * @param <RespT> the response type
   * @return a builder for a bidirectional streaming action request call with "grpcBidiStream" as the request name.
   */
  public <ReqT, RespT> @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> bidiStream(@NonNull MethodDescriptor<ReqT, RespT> descriptor) {
      // Delegates so both overloads share one construction path; only the default name differs.
      return bidiStream(descriptor, "grpcBidiStream");
  }

  /**
   * Bidirectional streaming: Create a bidirectional streaming request action. Bidirectional streaming calls consist of multiple client requests and multiple server responses.
   *
   * @param descriptor the descriptor
   * @param requestName the request name
   * @param <ReqT> the request type
   * @param <RespT> the response type
   * @return a builder for a bidirectional streaming action request call
   */
  public <ReqT, RespT> @NonNull GrpcBidirectionalStreamingServiceBuilder<ReqT, RespT> bidiStream(@NonNull MethodDescriptor<ReqT, RespT> descriptor, @NonNull String requestName) {
      // Same pairing as serverStream: the session-resolved field plus the caller's fixed string.
      return new GrpcBidirectionalStreamingServiceBuilder<>(
              io.gatling.grpc.service.builder.GrpcBidirectionalStreamingServiceBuilder.apply(descriptor, this.requestName, requestName)
      );
  }
}
