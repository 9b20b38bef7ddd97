package io.gatling.javaapi.core.internal;

import io.gatling.commons.util.Equality;

import java.util.Objects;

/** Stand-in for the engine's Java comparisons. */
public final class Comparisons {
  private Comparisons() {}

  /** Equality by Objects.deepEquals, so arrays compare by content. */
  public static <T> Equality<T> equality(Class<T> clazz) {
    return Objects::deepEquals;
  }
}
