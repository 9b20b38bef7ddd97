/*
 * Turns Java maps, lists, arrays and durations into immutable Scala values.
 */
package io.gatling.javaapi.core.internal;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import scala.concurrent.duration.FiniteDuration;
import scala.jdk.javaapi.CollectionConverters;

/** Stand-in for the engine's Java to Scala converters. */
public final class Converters {
  private Converters() {}

  public static <K, V> scala.collection.immutable.Map<K, V> toScalaMap(Map<K, V> map) {
    return scala.collection.immutable.Map$.MODULE$.from(CollectionConverters.asScala(map));
  }

  public static <T> scala.collection.immutable.Seq<T> toScalaSeq(List<T> list) {
    return CollectionConverters.asScala(list).toList();
  }

  @SafeVarargs
  public static <T> scala.collection.immutable.Seq<T> toScalaSeq(T... array) {
    return toScalaSeq(Arrays.asList(array));
  }

  public static FiniteDuration toScalaDuration(Duration duration) {
    return FiniteDuration.fromNanos(duration.toNanos());
  }
}
