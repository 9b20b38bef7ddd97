/** Stand-in for the engine's stats recorder: keeps and prints one line per logged request. */
package io.gatling.core.stats

import java.util.concurrent.ConcurrentLinkedQueue

import scala.jdk.CollectionConverters._

final case class LoggedRequest(name: String, startTimestamp: Long, endTimestamp: Long, ok: Boolean, message: Option[String]) {
  def responseTime: Long = endTimestamp - startTimestamp
  override def toString: String =
    s"$name: ${if (ok) "OK" else "KO"} in $responseTime ms" + message.fold("")(m => s" ($m)")
}

final class StatsEngine {
  private val logged = new ConcurrentLinkedQueue[LoggedRequest]

  /**
   * Stores and prints each entry; the engine's logResponse also takes scenario, groups and
   * response code.
   */
  def logResponse(name: String, startTimestamp: Long, endTimestamp: Long, ok: Boolean, message: Option[String]): Unit = {
    val request = LoggedRequest(name, startTimestamp, endTimestamp, ok, message)
    logged.add(request)
    println(request)
  }

  def requests: List[LoggedRequest] = logged.asScala.toList
}
