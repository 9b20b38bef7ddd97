/** Stand-in for the gRPC core's unary service builder: names the server and the payload. */
package io.gatling.grpc.service.builder

import io.gatling.commons.validation._
import io.gatling.core.session.{ Expression, Session }
import io.gatling.grpc.action.builder.GrpcUnaryActionBuilder

import io.grpc.MethodDescriptor

final case class GrpcUnaryServiceBuilder[ReqT, RespT](method: MethodDescriptor[ReqT, RespT], requestName: Expression[String], serverConfigurationName: Option[String]) {
  def serverConfiguration(name: String): GrpcUnaryServiceBuilder[ReqT, RespT] = copy(serverConfigurationName = Some(name))
  def send(payload: ReqT): GrpcUnaryActionBuilder[ReqT, RespT] = send((_: Session) => payload.success)
  def send(payload: Expression[ReqT]): GrpcUnaryActionBuilder[ReqT, RespT] = GrpcUnaryActionBuilder(method, requestName, serverConfigurationName, payload)
}
