package io.gatling.javaapi.core;

import io.gatling.javaapi.core.internal.Comparisons;
import io.gatling.javaapi.core.internal.Expressions;

import java.util.function.Function;

/** Stand-in for the engine's Java check builders: wrap the Scala ones and keep their check type. */
public interface CheckBuilder {

  /** Tells a protocol which materializer builds the check. */
  interface CheckType {}

  CheckType type();

  io.gatling.core.check.CheckBuilder<?, ?> asScala();

  /** A check ready to use: can still be named, saved or told to hide the actual value. */
  interface Final extends CheckBuilder {
    Final name(String name);

    Final logActualValueInError(boolean enabled);

    Final saveAs(String key);

    /** Wraps a Scala final step. */
    final class Default implements Final {
      private final io.gatling.core.check.CheckBuilder.Final<?, ?> wrapped;
      private final CheckType type;

      public Default(io.gatling.core.check.CheckBuilder.Final<?, ?> wrapped, CheckType type) {
        this.wrapped = wrapped;
        this.type = type;
      }

      @Override
      public Final name(String name) {
        return new Default(wrapped.name(name), type);
      }

      @Override
      public Final logActualValueInError(boolean enabled) {
        return new Default(wrapped.logActualValueInError(enabled), type);
      }

      @Override
      public Final saveAs(String key) {
        return new Default(wrapped.saveAs(key), type);
      }

      @Override
      public CheckType type() {
        return type;
      }

      @Override
      public io.gatling.core.check.CheckBuilder<?, ?> asScala() {
        return wrapped;
      }
    }
  }

  /** Finds one value; is compares it with an expected one. */
  interface Find<X> extends Final {
    Final is(X expected);

    /** Wraps a Scala find step; no caller here passes a converter, so found values keep their type. */
    class Default<T, P, X, JX> implements Find<JX> {
      private final io.gatling.core.check.CheckBuilder.Find<T, P, X> wrapped;
      private final CheckType type;
      private final Class<?> javaXClass;

      public Default(io.gatling.core.check.CheckBuilder.Find<T, P, X> wrapped, CheckType type, Class<?> javaXClass, Function<X, JX> converter) {
        this.wrapped = wrapped;
        this.type = type;
        this.javaXClass = javaXClass;
      }

      @Override
      @SuppressWarnings("unchecked")
      public Final is(JX expected) {
        return new Final.Default(
            wrapped.is(Expressions.toStaticValueExpression((X) expected), Comparisons.equality((Class<X>) javaXClass)), type);
      }

      @Override
      public Final name(String name) {
        return new Final.Default(wrapped, type).name(name);
      }

      @Override
      public Final logActualValueInError(boolean enabled) {
        return new Final.Default(wrapped, type).logActualValueInError(enabled);
      }

      @Override
      public Final saveAs(String key) {
        return new Final.Default(wrapped, type).saveAs(key);
      }

      @Override
      public CheckType type() {
        return type;
      }

      @Override
      public io.gatling.core.check.CheckBuilder<?, ?> asScala() {
        return wrapped;
      }
    }
  }

  /** Finds among several values (the first one here). */
  interface MultipleFind<X> extends Find<X> {

    /** Wraps a Scala multiple-find step. */
    final class Default<T, P, X, JX> extends Find.Default<T, P, X, JX> implements MultipleFind<JX> {
      public Default(io.gatling.core.check.CheckBuilder.MultipleFind<T, P, X> wrapped, CheckType type, Class<?> javaXClass, Function<X, JX> converter) {
        super(wrapped, type, javaXClass, converter);
      }
    }
  }
}
