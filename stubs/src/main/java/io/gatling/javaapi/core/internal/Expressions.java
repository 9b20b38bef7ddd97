package io.gatling.javaapi.core.internal;

import io.gatling.commons.validation.Failure;
import io.gatling.commons.validation.Success;
import io.gatling.commons.validation.Validation;
import io.gatling.core.session.Session;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scala.Function1;
import scala.collection.immutable.Seq;

/**
 * Stand-in for the engine's Java expressions, with its expression language: a whole {@code #{name}}
 * gives the session attribute, text around {@code #{name}} gives a string.
 */
public final class Expressions {
  private Expressions() {}

  /**
   * Only a plain #{name} is recognized here. The Gatling expression language also accepts forms
   * such as #{name.size()} or #{name(0)}, which this pattern treats as attributes literally named
   * name.size() or name(0), so they fail as undefined.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("#\\{([^}]+)}");

  @SuppressWarnings("unchecked")
  private static <T> Validation<T> failure(String message) {
    return (Validation<T>) (Validation<?>) new Failure(message);
  }

  public static <T> Function1<Session, Validation<T>> toStaticValueExpression(T value) {
    Validation<T> success = new Success<>(value);
    return session -> success;
  }

  public static Function1<Session, Validation<String>> toStringExpression(String el) {
    return toExpression(el, String.class);
  }

  /** The value must be an instance of clazz; the result type is the caller's. */
  @SuppressWarnings("unchecked")
  public static <T> Function1<Session, Validation<T>> toExpression(String el, Class<?> clazz) {
    Matcher whole = ATTRIBUTE.matcher(el);
    if (whole.matches()) {
      String key = whole.group(1);
      return session -> {
        Object value = session.apply(key).getOrElse(() -> null);
        if (value == null) {
          return failure("No attribute named '" + key + "' is defined");
        }
        return clazz.isInstance(value)
            ? new Success<>((T) value)
            : failure("Attribute '" + key + "' is a " + value.getClass().getName() + ", not a " + clazz.getName());
      };
    }
    return session -> {
      Matcher matcher = ATTRIBUTE.matcher(el);
      StringBuilder text = new StringBuilder();
      while (matcher.find()) {
        Object value = session.apply(matcher.group(1)).getOrElse(() -> null);
        if (value == null) {
          return failure("No attribute named '" + matcher.group(1) + "' is defined");
        }
        matcher.appendReplacement(text, Matcher.quoteReplacement(value.toString()));
      }
      matcher.appendTail(text);
      return clazz.isInstance(text.toString())
          ? new Success<>((T) text.toString())
          : failure("'" + el + "' is a text, not a " + clazz.getName());
    };
  }

  /** The attribute must be a Scala Seq or a Java List. */
  @SuppressWarnings("unchecked")
  public static <T> Function1<Session, Validation<Seq<T>>> toSeqExpression(String el) {
    Function1<Session, Validation<Object>> attribute = toExpression(el, Object.class);
    return session -> attribute.apply(session).flatMap(value -> {
      if (value instanceof List) {
        return new Success<Seq<T>>(Converters.toScalaSeq((List<T>) value));
      }
      return value instanceof Seq
          ? new Success<Seq<T>>((Seq<T>) value)
          : Expressions.<Seq<T>>failure("'" + el + "' is not a list but a " + value.getClass().getName());
    });
  }

  /** A thrown exception becomes a Failure with its message. */
  public static <T> Function1<Session, Validation<T>> javaFunctionToExpression(
      Function<io.gatling.javaapi.core.Session, T> f) {
    return session -> {
      try {
        return new Success<T>(f.apply(new io.gatling.javaapi.core.Session(session)));
      } catch (RuntimeException e) {
        return failure(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
      }
    };
  }

  public static <T> Function1<Session, Validation<Seq<T>>> javaListFunctionToExpression(
      Function<io.gatling.javaapi.core.Session, List<T>> f) {
    Function1<Session, Validation<List<T>>> list = javaFunctionToExpression(f);
    return session -> list.apply(session).map(Converters::toScalaSeq);
  }
}
