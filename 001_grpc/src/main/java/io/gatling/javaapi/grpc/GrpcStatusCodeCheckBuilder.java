/*
 * Builds checks on the gRPC status code of a response for the Java DSL. The outer class wraps the
 * Scala status-code check builder and also acts as a Final check itself. find and every comparison
 * (is, not, in, and their expression-string and function variants) return a GrpcStatusCodeFinal, a
 * nested wrapper around the Scala final check. That wrapper's name, logActualValueInError and
 * saveAs calls keep returning new GrpcStatusCodeFinal instances. Both classes report
 * GrpcCheckType.Status as their check type.
 */
package io.gatling.javaapi.grpc;

import io.gatling.grpc.check.status.GrpcStatusCheckType;
import io.gatling.javaapi.core.CheckBuilder;
import io.gatling.javaapi.core.Session;
import io.gatling.javaapi.core.internal.Comparisons;
import io.gatling.javaapi.core.internal.Converters;
import io.gatling.javaapi.core.internal.Expressions;
import io.gatling.javaapi.grpc.internal.GrpcCheckType;
import io.grpc.Status;

import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;

/**
 * Implementing CheckBuilder.Final lets this builder be used wherever a final check is accepted,
 * even before a comparison is chosen.
 */
public final class GrpcStatusCodeCheckBuilder implements CheckBuilder.Final {

  /**
   * Scala status-code check builder that every comparison method starts from.
   */
  private final io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder wrapped;

  GrpcStatusCodeCheckBuilder(io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder wrapped) {
    this.wrapped = wrapped;
  }

  /** @see io.gatling.core.check.CheckBuilder#name(String) */
  @Override
  public @NonNull Final name(@NonNull String name) {
    // Even on the outer builder, naming moves to the nested final wrapper, so later calls go
    // through GrpcStatusCodeFinal.
    return new GrpcStatusCodeFinal(wrapped.name(name));
  }

  /** @see io.gatling.core.check.CheckBuilder#logActualValueInError(boolean) */
  @Override
  public @NonNull Final logActualValueInError(boolean enabled) {
    return new GrpcStatusCodeFinal(wrapped.logActualValueInError(enabled));
  }

  /** @see io.gatling.core.check.CheckBuilder#saveAs(java.lang.String) */
  @Override
  public @NonNull Final saveAs(@NonNull String key) {
    return new GrpcStatusCodeFinal(wrapped.saveAs(key));
  }

  /** @see io.gatling.core.check.CheckBuilder#type() */
  @Override
  public @NonNull CheckType type() {
    // Fixed to GrpcCheckType.Status, the same value the nested final wrapper reports.
    return GrpcCheckType.Status;
  }

  @Override
  public io.gatling.core.check.CheckBuilder<?, ?> asScala() {
    return (io.gatling.core.check.CheckBuilder<?, ?>) wrapped;
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#find() */
  public @NonNull Final find() {
    // find is wrapped as a final check without any comparison added on the Java side.
    return new GrpcStatusCodeFinal(wrapped.find());
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#is(String) */
  public @NonNull Final isEL(@NonNull String expected) {
    // The string is turned into an expression typed as Status.Code and resolved per session. It is
    // compared to the actual code with the equality comparison built for Status.Code.
    return new GrpcStatusCodeFinal(
        wrapped.is(
            Expressions.toExpression(expected, Status.Code.class),
            Comparisons.equality(Status.Code.class)));
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#is(Object) */
  public @NonNull Final is(Status.@NonNull Code expected) {
    // A fixed code becomes a static-value expression and uses the same Status.Code equality as the
    // other is overloads.
    return new GrpcStatusCodeFinal(
        wrapped.is(
            Expressions.toStaticValueExpression(expected), 
            Comparisons.equality(Status.Code.class)));
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#is(Object) */
  public @NonNull Final shouldBe(Status.@NonNull Code expected) {
    // Alias that delegates to is with the same code, so both produce identical checks.
    return is(expected);
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#is(Function1) */
  public @NonNull Final is(@NonNull Function<Session, Status.Code> expected) {
    // The function is applied to the session to obtain the expected code, which is then compared
    // by equality.
    return new GrpcStatusCodeFinal(
        wrapped.is(
            Expressions.javaFunctionToExpression(expected),
            Comparisons.equality(Status.Code.class)));
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#is(Function1) */
  public @NonNull Final shouldBe(@NonNull Function<Session, Status.Code> expected) {
    return is(expected);
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#not(String) */
  public @NonNull Final notEL(@NonNull String unexpected) {
    // Mirror of isEL: the string is resolved per session to a Status.Code, and the check asserts
    // that the actual code differs from it.
    return new GrpcStatusCodeFinal(
        wrapped.not(
            Expressions.toExpression(unexpected, Status.Code.class),
            Comparisons.equality(Status.Code.class)));
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#not(Object) */
  public @NonNull Final not(Status.@NonNull Code unexpected) {
    // The fixed code is compared with the same Status.Code equality as the is overloads, but the
    // check passes only when the codes differ.
    return new GrpcStatusCodeFinal(
        wrapped.not(
            Expressions.toStaticValueExpression(unexpected),
            Comparisons.equality(Status.Code.class)));
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#not(Function1) */
  public @NonNull Final not(@NonNull Function<Session, Status.Code> unexpected) {
    return new GrpcStatusCodeFinal(
        wrapped.not(
            Expressions.javaFunctionToExpression(unexpected),
            Comparisons.equality(Status.Code.class)));
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#in(Seq) */
  public @NonNull Final in(Status.@NonNull Code... expected) {
    // The varargs array is converted directly by Converters.toScalaSeq rather than through the
    // List overload.
    return new GrpcStatusCodeFinal(wrapped.in(Converters.toScalaSeq(expected)));
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#in(Seq) */
  public @NonNull Final in(@NonNull List<Status.Code> expected) {
    return new GrpcStatusCodeFinal(wrapped.in(Converters.toScalaSeq(expected)));
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#in(Expression) */
  public @NonNull Final inEL(@NonNull String expected) {
    // The string goes through toSeqExpression, so it must resolve per session to a sequence of
    // acceptable codes.
    return new GrpcStatusCodeFinal(wrapped.in(Expressions.toSeqExpression(expected)));
  }

  /** @see io.gatling.grpc.check.status.GrpcStatusCodeCheckBuilder#in(Expression) */
  public @NonNull Final in(@NonNull Function<Session, List<Status.Code>> expected) {
    // The function returns a Java list, which javaListFunctionToExpression adapts so that the
    // Scala in receives a sequence per session.
    return new GrpcStatusCodeFinal(wrapped.in(Expressions.javaListFunctionToExpression(expected)));
  }

  /**
   * Wraps a Scala final check typed on GrpcStatusCheckType and Status, so every result of the
   * outer builder carries the same check type.
   */
  private static final class GrpcStatusCodeFinal implements Final {
    private final io.gatling.core.check.CheckBuilder.Final<GrpcStatusCheckType, Status> wrapped;

    public GrpcStatusCodeFinal(
        io.gatling.core.check.CheckBuilder.Final<GrpcStatusCheckType, Status> wrapped) {
      this.wrapped = wrapped;
    }

    /** @see io.gatling.core.check.CheckBuilder#name(String) */
    @Override
    public @NonNull Final name(@NonNull String name) {
      return new GrpcStatusCodeFinal(wrapped.name(name));
    }

    /** @see io.gatling.core.check.CheckBuilder#logActualValueInError(boolean) */
    @Override
    public @NonNull Final logActualValueInError(boolean enabled) {
      return new GrpcStatusCodeFinal(wrapped.logActualValueInError(enabled));
    }

    /** @see io.gatling.core.check.CheckBuilder.Final#saveAs(java.lang.String) */
    @Override
    public @NonNull Final saveAs(@NonNull String key) {
      return new GrpcStatusCodeFinal(wrapped.saveAs(key));
    }

    @Override
    public io.gatling.core.check.CheckBuilder<?, ?> asScala() {
      // Returns the wrapped Scala final check as is, because it is already a Scala CheckBuilder.
      return wrapped;
    }

    @Override
    public CheckBuilder.CheckType type() {
      // Reports the same status check type as the outer builder, so a check keeps its type after
      // name or saveAs.
      return GrpcCheckType.Status;
    }
  }
}
