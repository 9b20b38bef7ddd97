package io.gatling.javaapi.core;

import io.gatling.core.action.Action;
import io.gatling.core.protocol.Protocol;
import io.gatling.core.stats.LoggedRequest;
import io.gatling.core.stats.StatsEngine;
import io.gatling.core.structure.ScenarioContext;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import scala.jdk.javaapi.CollectionConverters;

/**
 * Stand-in for the host program that runs a simulation: builds a chain with its protocols, runs it
 * for one virtual user, then closes the protocols.
 */
public final class Runner {
  private Runner() {}

  /** What a run gives back: the virtual user's final session and the logged requests. */
  public record Result(Session session, List<LoggedRequest> requests) {}

  public static Result run(ChainBuilder chain, ProtocolBuilder... protocolBuilders) {
    List<Protocol> protocols = Arrays.stream(protocolBuilders).map(ProtocolBuilder::protocol).toList();
    StatsEngine statsEngine = new StatsEngine();
    CompletableFuture<io.gatling.core.session.Session> end = new CompletableFuture<>();
    Action last = new Action() {
      @Override
      public String name() {
        return "end";
      }

      @Override
      public void execute(io.gatling.core.session.Session session) {
        end.complete(session);
      }
    };
    try {
      chain.asScala()
          .build(new ScenarioContext(CollectionConverters.asScala(protocols).toList(), statsEngine), last)
          .execute(new io.gatling.core.session.Session("scenario", 1L, scala.collection.immutable.Map$.MODULE$.empty(), false));
      return new Result(new Session(end.join()), CollectionConverters.asJava(statsEngine.requests()));
    } finally {
      for (Protocol protocol : protocols) {
        if (protocol instanceof AutoCloseable closeable) {
          try {
            closeable.close();
          } catch (Exception e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
  }
}
