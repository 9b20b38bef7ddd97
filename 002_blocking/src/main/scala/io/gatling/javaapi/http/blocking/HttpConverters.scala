/*
 * Converts blocking HTTP requests and responses between the Java-facing classes and the Scala
 * client's types.
 */
package io.gatling.javaapi.http.blocking

import scala.jdk.CollectionConverters.*

object HttpConverters {
  def toScala(javaRequest: GatlingBlockingHttpClient.Request): io.gatling.http.blocking.GatlingBlockingHttpClient.Request = {
    // A null url or method fails with IllegalArgumentException, while null query params or headers
    // become empty maps and a null body becomes an empty byte array.
    require(javaRequest.url != null, "request url can't be null")
    require(javaRequest.method != null, "request method can't be null")
    io.gatling.http.blocking.GatlingBlockingHttpClient.Request(
      javaRequest.url,
      Option(javaRequest.queryParams).map(m => m.asScala.toMap).getOrElse(Map.empty),
      javaRequest.method,
      Option(javaRequest.headers).map(m => m.asScala.toMap).getOrElse(Map.empty),
      Option(javaRequest.body).getOrElse(Array.emptyByteArray)
    )
  }

  def toJava(scalaResponse: io.gatling.http.blocking.GatlingBlockingHttpClient.Response): GatlingBlockingHttpClient.Response = {
    // asJava wraps the Scala headers map in a view rather than copying it, and the body array is
    // passed along unchanged.
    new GatlingBlockingHttpClient.Response(scalaResponse.startTimestamp, scalaResponse.endTimestamp, scalaResponse.statusCode, scalaResponse.headers.asJava, scalaResponse.body)
  }
}
