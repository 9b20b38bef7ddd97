package io.gatling.javaapi.grpc;

import io.gatling.commons.validation.Success;
import io.gatling.grpc.Predef;
import io.gatling.grpc.Predef$;
import io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder$;
import io.gatling.javaapi.core.CheckBuilder;
import io.gatling.javaapi.core.Session;
import io.gatling.javaapi.core.internal.Expressions;
import io.gatling.javaapi.grpc.internal.GrpcCheckType;
import io.gatling.javaapi.grpc.internal.MessageResponseTimePolicies;
import io.grpc.Metadata;

import java.util.function.Function;

import net.jodah.typetools.TypeResolver;

import org.jspecify.annotations.NonNull;

/**
 * Entry point of the gRPC DSL. <br>
 * It's meant to be used with the import static pattern:
 *
 * <pre>
 * import static io.gatling.javaapi.grpc.GrpcDsl.*;
 * </pre>
 */
public final class GrpcDsl {

  /**
   * Holds only static members, so it is never instantiated.
   */
  private GrpcDsl() {}

  /**
   * Main entry point for defining a gRPC protocol configuration.
   */
  public static final GrpcProtocolBuilder grpc = new GrpcProtocolBuilder(
      io.gatling.grpc.protocol.GrpcProtocolBuilder.Empty()
  );

  /**
   * Main entry point for creating a gRPC request.
   *
   * @param requestName the name of the gRPC request, used for reporting
   * @return the Grpc object that can be used to create a request.
   */
  public static @NonNull Grpc grpc(@NonNull String requestName) {
    // The name is turned into a Gatling expression, so it may refer to session attributes.
    return new Grpc(Expressions.toStringExpression(requestName));
  }

  /**
   * Main entry point for creating a gRPC request.
   *
   * @param requestName the function resolving the gRPC request name, used for reporting
   * @return the Grpc object that can be used to create a request.
   */
  public static @NonNull Grpc grpc(@NonNull Function<Session, String> requestName) {
    // The name is computed from the session at each request.
    return new Grpc(Expressions.javaFunctionToExpression(requestName));
  }

  /** Makes a check on a gRPC response status. */
  public static @NonNull GrpcStatusCodeCheckBuilder statusCode() {
    // Wraps the singleton Scala check builder; every call shares it.
    return new GrpcStatusCodeCheckBuilder(GrpcStatusCodeCheckBuilder$.MODULE$);
  }

  /** Find a response status description. */
  public static CheckBuilder.@NonNull Find<String> statusDescription() {
    // The raw builder converts unchecked to the declared result type, String.
    return new CheckBuilder.Find.Default(Predef.statusDescription(), GrpcCheckType.Status, String.class, null);
  }

  /** Find a response status cause. */
  public static CheckBuilder.@NonNull Find<Throwable> statusCause() {
    // Same shape as statusDescription, with Throwable as the found type.
    return new CheckBuilder.Find.Default(Predef.statusCause(), GrpcCheckType.Status, Throwable.class, null);
  }

  /** Find ascii header value(s). */
  public static CheckBuilder.@NonNull MultipleFind<String> asciiHeader(@NonNull String name) {
    // Header finds are all built over Metadata; only the extractor and value type change.
    return new CheckBuilder.MultipleFind.Default(Predef.asciiHeader(name), GrpcCheckType.Header, Metadata.class, null);
  }

  /** Find binary header value(s). */
  public static CheckBuilder.@NonNull MultipleFind<byte[]> binaryHeader(@NonNull String name) {
    return new CheckBuilder.MultipleFind.Default(Predef.binaryHeader(name), GrpcCheckType.Header, Metadata.class, null);
  }

  /** Find header value(s) for given key. */
  public static <X> CheckBuilder.@NonNull MultipleFind<X> header(Metadata.@NonNull Key<X> name) {
    return new CheckBuilder.MultipleFind.Default(Predef.header(name), GrpcCheckType.Header, Metadata.class, null);
  }

  /** Find ascii trailer value(s). */
  public static CheckBuilder.@NonNull MultipleFind<String> asciiTrailer(@NonNull String name) {
    // Same as the header variants, but read from trailers through GrpcCheckType.Trailer.
    return new CheckBuilder.MultipleFind.Default(Predef.asciiTrailer(name), GrpcCheckType.Trailer, Metadata.class, null);
  }

  /** Find binary trailer value(s). */
  public static CheckBuilder.@NonNull MultipleFind<byte[]> binaryTrailer(@NonNull String name) {
    return new CheckBuilder.MultipleFind.Default(Predef.binaryTrailer(name), GrpcCheckType.Trailer, Metadata.class, null);
  }

  /** Find trailer value(s) for given key. */
  public static <X> CheckBuilder.@NonNull MultipleFind<X> trailer(Metadata.@NonNull Key<X> name) {
    return new CheckBuilder.MultipleFind.Default(Predef.trailer(name), GrpcCheckType.Trailer, Metadata.class, null);
  }

  /** Map the response payload. */
  public static <X, X2> CheckBuilder.@NonNull Find<X2> response(@NonNull Function<X, X2> transformation) {
    // the result type of the transformation is needed to build the check
    Class responseClass = TypeResolver.resolveRawArguments(Function.class, transformation.getClass())[1];
    // The result is always wrapped in Success; an exception thrown by the transformation
    // propagates out of this lambda instead of becoming a Failure.
    return new CheckBuilder.Find.Default(
        Predef.response(x -> new Success(transformation.apply((X) x))), GrpcCheckType.Response, responseClass, null
    );
  }

  /**
   * Each constant maps one-to-one to a policy from the Scala Predef.
   */
  public enum MessageResponseTimePolicy {
    FromStreamStart,
    FromLastMessageSent,
    FromLastMessageReceived;

    /**
     * Computes the initial timestamp of a received message's response time; null leaves the
     * message unlogged. Absent timestamps are null.
     */
    @FunctionalInterface
    public interface InitialTimestampFunction<RespT> {
      Long initialTimestamp(
          RespT message,
          long nowTimestamp,
          long streamStartTimestamp,
          Long lastMessageSentTimestamp,
          Long lastMessageReceivedTimestamp);

      default io.gatling.grpc.engine.MessageResponseTimePolicy.InitialTimestampFunction<RespT> toScala() {
        return MessageResponseTimePolicies.toScalaCustomMessageResponseTimePolicy(this);
      }
    }

    io.gatling.grpc.engine.MessageResponseTimePolicy toScalaEnum() {
      switch (this) {
        case FromStreamStart:
          return Predef$.MODULE$.FromStreamStartPolicy();
        case FromLastMessageSent:
          return Predef$.MODULE$.FromLastMessageSentPolicy();
        case FromLastMessageReceived:
          return Predef$.MODULE$.FromLastMessageReceivedPolicy();
        default:
          // Reached only if a constant is added without a matching case.
          throw new RuntimeException("Unknown MessageResponseTimePolicy type: " + this.getClass().getSimpleName());
      }
    }
  }
}
