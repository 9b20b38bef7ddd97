package io.gatling.javaapi.grpc;

import io.gatling.javaapi.core.Session;
import io.gatling.javaapi.core.internal.Converters;
import io.gatling.javaapi.core.internal.Expressions;
import io.gatling.javaapi.grpc.internal.AsciiScalaGrpcHeaderValue;
import io.gatling.javaapi.grpc.internal.BinaryScalaGrpcHeaderValue;
import io.gatling.javaapi.grpc.internal.GenericScalaGrpcHeaderValue;
import io.gatling.javaapi.grpc.internal.ScalaGrpcHeaderValue;
import io.grpc.Metadata;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.function.Function;

import net.jodah.typetools.TypeResolver;

import org.jspecify.annotations.NonNull;

/**
 * B is the concrete Java builder, so default methods return it; W is the wrapped Scala builder.
 */
public interface GrpcHeaders<B extends GrpcHeaders<B, W>, W extends io.gatling.grpc.protocol.GrpcHeaders<W>> {

    /**
     * Must apply f to the wrapped builder and return a new B; every default method here depends on
     * it.
     */
    B make(Function<W, W> f);

    /**
     * Prepares a header value for the given ascii header name.
     *
     * @param name the header name (ascii)
     * @return a Value to be completed with the header value
     */
    default @NonNull Value<B, String> asciiHeader(@NonNull String name) {
        // Nothing is set yet; the builder is only returned once a value method on the result is
        // called.
        return new Value<>(new AsciiScalaGrpcHeaderValue<>(this, name));
    }

    /**
     * Populates ascii headers from the given map of header names and values.
     *
     * @param headers a mapping of header names and the corresponding values (ascii)
     * @return a new builder with the ascii headers set
     */
    default @NonNull B asciiHeaders(@NonNull Map<String, String> headers) {
        // The Java map is converted to a Scala map; values are used as given, not resolved per
        // session.
        return make(b -> b.asciiHeaders(Converters.toScalaMap(headers)));
    }

    /**
     * Prepares a header value for the given binary header name.
     *
     * @param name the header name (binary)
     * @return a Value to be completed with the header value
     */
    default @NonNull Value<B, byte[]> binaryHeader(@NonNull String name) {
        return new Value<>(new BinaryScalaGrpcHeaderValue<>(this, name));
    }

    /**
     * Populates binary headers from the given map of header names and values.
     *
     * @param headers a mapping of header names and the corresponding values (binary)
     * @return a new builder with the binary headers set
     */
    default @NonNull B binaryHeaders(@NonNull Map<String, byte[]> headers) {
        // Same conversion as asciiHeaders, with byte-array values.
        return make(b -> b.binaryHeaders(Converters.toScalaMap(headers)));
    }

    /**
     * Prepares a header value for the given header key.
     *
     * @param key the header key
     * @return a Value to be completed with the header value
     */
    default <T> @NonNull Value<B, T> header(Metadata.@NonNull Key<T> key) {
        return new Value<>(new GenericScalaGrpcHeaderValue<>(this, key));
    }

    /**
     * Pending header: holds the builder and name until a value completes it.
     */
    final class Value<B extends GrpcHeaders<B, ?>, V> {
        private final ScalaGrpcHeaderValue<B, ?, V> wrapped;

        Value(ScalaGrpcHeaderValue<B, ?, V> wrapped) {
            this.wrapped = wrapped;
        }

        public @NonNull B value(@NonNull V value) {
            // The same value is sent for every session.
            return wrapped.value_(Expressions.toStaticValueExpression(value));
        }

        public @NonNull B value(@NonNull Function<Session, V> value) {
            // Computed from the session for each request.
            return wrapped.value_(Expressions.javaFunctionToExpression(value));
        }

        /** @deprecated use {@link #valueEL} instead */
        @Deprecated(since = "3.14.6", forRemoval = true)
        public @NonNull B valueEl(@NonNull String el) {
            // Kept only as an alias; both spellings resolve the same way.
            return valueEL(el);
        }

        @SuppressWarnings("unchecked")
        public @NonNull B valueEL(@NonNull String el) {
            // The expression's result type is the value type argument V resolved for
            // ScalaGrpcHeaderValue against the wrapped value's class; where it is erased, as for
            // header(key), any value is taken. The raw Class is why the warning is suppressed.
            Class valueClass = TypeResolver.resolveRawArguments((Type) ScalaGrpcHeaderValue.class, wrapped.getClass())[2];
            if (valueClass == TypeResolver.Unknown.class) valueClass = Object.class;
            return wrapped.value_(Expressions.toExpression(el, valueClass));
        }
    }
}
