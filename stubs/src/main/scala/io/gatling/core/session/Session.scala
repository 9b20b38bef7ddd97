/** Stand-in for the engine's immutable virtual-user session. */
package io.gatling.core.session

final case class Session(scenario: String, userId: Long, attributes: Map[String, Any] = Map.empty, isFailed: Boolean = false) {
  /**
   * Returns an Option here; the engine's Session returns a SessionAttribute.
   */
  def apply(key: String): Option[Any] = attributes.get(key)
  def set(key: String, value: Any): Session = copy(attributes = attributes.updated(key, value))
  def remove(key: String): Session = copy(attributes = attributes - key)
  def markAsFailed: Session = copy(isFailed = true)
}
