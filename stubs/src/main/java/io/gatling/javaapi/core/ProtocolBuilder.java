package io.gatling.javaapi.core;

import io.gatling.core.protocol.Protocol;

/** Stand-in for the engine's Java protocol builder. */
public interface ProtocolBuilder {
  Protocol protocol();
}
