/** Stand-in for the engine's chain: a list of action builders, built back to front. */
package io.gatling.core.structure

import io.gatling.core.action.Action
import io.gatling.core.action.builder.{ ActionBuilder, Executable }

final class ChainBuilder(val actionBuilders: List[ActionBuilder]) extends Executable {

  /**
   * Appends in run order; the engine's builder prepends and builds from the reversed list.
   */
  def exec(executables: Seq[Executable]): ChainBuilder =
    new ChainBuilder(actionBuilders ++ executables.flatMap {
      case chain: ChainBuilder   => chain.actionBuilders
      case builder: ActionBuilder => List(builder)
      case other                 => throw new IllegalArgumentException(s"Can't exec $other")
    })

  def build(ctx: ScenarioContext, next: Action): Action =
    actionBuilders.foldRight(next)((builder, acc) => builder.build(ctx, acc))
}

object ChainBuilder {
  val Empty: ChainBuilder = new ChainBuilder(Nil)
}
