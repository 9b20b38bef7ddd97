/** Stand-in for the gRPC core's status code check: a find on the call's status code. */
package io.gatling.grpc.check.status

import io.gatling.commons.validation._
import io.gatling.core.check.CheckBuilder

import io.grpc.Status

trait GrpcStatusCheckType

class GrpcStatusCodeCheckBuilder
    extends CheckBuilder.Default[GrpcStatusCheckType, Status, Status.Code](status => Some(status.getCode).success, "status")

object GrpcStatusCodeCheckBuilder extends GrpcStatusCodeCheckBuilder
