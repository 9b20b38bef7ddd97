package io.gatling.javaapi.core;

/** Stand-in for the engine's Java action builder: gives the Scala one. */
@FunctionalInterface
public interface ActionBuilder {
  io.gatling.core.action.builder.ActionBuilder asScala();
}
