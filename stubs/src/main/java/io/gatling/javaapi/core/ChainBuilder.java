/*
 * Wraps a Scala chain; each exec maps Java actions or chains to Scala executables and returns a
 * new wrapper.
 */
package io.gatling.javaapi.core;

import java.util.Arrays;
import java.util.function.Function;

import scala.jdk.javaapi.CollectionConverters;

/** Stand-in for the engine's Java chain: wraps the Scala chain. */
public final class ChainBuilder {

  public static final ChainBuilder EMPTY = new ChainBuilder(io.gatling.core.structure.ChainBuilder.Empty());

  private final io.gatling.core.structure.ChainBuilder wrapped;

  private ChainBuilder(io.gatling.core.structure.ChainBuilder wrapped) {
    this.wrapped = wrapped;
  }

  public ChainBuilder make(Function<io.gatling.core.structure.ChainBuilder, io.gatling.core.structure.ChainBuilder> f) {
    return new ChainBuilder(f.apply(wrapped));
  }

  public ChainBuilder exec(ActionBuilder... actionBuilders) {
    return make(c -> c.exec(CollectionConverters.asScala(
        Arrays.stream(actionBuilders).<io.gatling.core.action.builder.Executable>map(ActionBuilder::asScala).toList()).toList()));
  }

  public ChainBuilder exec(ChainBuilder... chains) {
    return make(c -> c.exec(CollectionConverters.asScala(
        Arrays.stream(chains).<io.gatling.core.action.builder.Executable>map(ChainBuilder::asScala).toList()).toList()));
  }

  public io.gatling.core.structure.ChainBuilder asScala() {
    return wrapped;
  }
}
