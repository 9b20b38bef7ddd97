/** Stand-in for the engine's scenario context handed to action builders. */
package io.gatling.core.structure

import scala.reflect.ClassTag

import io.gatling.core.protocol.Protocol
import io.gatling.core.stats.StatsEngine

final class ScenarioContext(val protocols: Seq[Protocol], val statsEngine: StatsEngine) {
  def protocol[P <: Protocol](implicit tag: ClassTag[P]): Option[P] =
    protocols.collectFirst { case p: P => p }
}
