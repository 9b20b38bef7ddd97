/** Stand-in for the gRPC core's server configuration: every setting is kept and applied when a channel is made. */
package io.gatling.grpc.protocol

import java.io.File
import java.util.{ Collections, List => JList, Map => JMap }

import io.gatling.commons.validation._
import io.gatling.core.session.{ Expression, Session }

import io.grpc._
import io.grpc.internal.JsonParser
import io.grpc.netty.shaded.io.netty.handler.ssl.util.InsecureTrustManagerFactory

final case class GrpcServerConfigurationBuilder(
    name: String,
    target: Option[Either[(String, Int), String]] = None,
    plaintext: Boolean = false,
    trustManager: GrpcServerConfigurationBuilder.TrustManager = GrpcServerConfigurationBuilder.StandardTrustManager,
    channelCredentialsExpression: Option[Expression[ChannelCredentials]] = None,
    callCredentialsExpression: Option[Expression[CallCredentials]] = None,
    authority: Option[String] = None,
    sharedChannel: Boolean = false,
    sharedSslContext: Boolean = false,
    channelPoolSize: Int = 1,
    loadBalancingPolicy: Option[String] = None,
    serviceConfig: Option[JMap[String, ?]] = None,
    unmatchedInboundMessageBufferLimit: Int = Int.MaxValue,
    headers: List[GrpcHeader[?]] = Nil
) extends GrpcHeaders[GrpcServerConfigurationBuilder] {
  import GrpcServerConfigurationBuilder._

  override def header[T](key: Metadata.Key[T], value: Expression[T]): GrpcServerConfigurationBuilder =
    copy(headers = headers :+ GrpcHeader(key, value))

  def forAddress(host: String, port: Int): GrpcServerConfigurationBuilder = copy(target = Some(Left((host, port))))
  def forTarget(target: String): GrpcServerConfigurationBuilder = copy(target = Some(Right(target)))
  def usePlaintext(): GrpcServerConfigurationBuilder = copy(plaintext = true)
  def useInsecureTrustManager(): GrpcServerConfigurationBuilder = copy(trustManager = InsecureTrustManager)
  def useStandardTrustManager(): GrpcServerConfigurationBuilder = copy(trustManager = StandardTrustManager)
  def useCustomCertificateTrustManager(certificatePath: String): GrpcServerConfigurationBuilder =
    copy(trustManager = CustomCertificateTrustManager(certificatePath))
  def channelCredentials(credentials: ChannelCredentials): GrpcServerConfigurationBuilder = channelCredentials((_: Session) => credentials.success)
  def channelCredentials(credentials: Expression[ChannelCredentials]): GrpcServerConfigurationBuilder =
    copy(channelCredentialsExpression = Some(credentials))
  def callCredentials(credentials: Expression[CallCredentials]): GrpcServerConfigurationBuilder = copy(callCredentialsExpression = Some(credentials))
  def overrideAuthority(authority: String): GrpcServerConfigurationBuilder = copy(authority = Some(authority))
  def shareChannel(): GrpcServerConfigurationBuilder = copy(sharedChannel = true)
  def shareSslContext(): GrpcServerConfigurationBuilder = copy(sharedSslContext = true)
  def useChannelPool(size: Int): GrpcServerConfigurationBuilder = copy(channelPoolSize = size)
  def usePickFirstLoadBalancingPolicy(): GrpcServerConfigurationBuilder = copy(loadBalancingPolicy = Some("pick_first"), serviceConfig = None)
  def usePickRandomLoadBalancingPolicy(): GrpcServerConfigurationBuilder =
    copy(loadBalancingPolicy = None, serviceConfig = Some(PickRandomServiceConfig))
  def useRoundRobinLoadBalancingPolicy(): GrpcServerConfigurationBuilder = copy(loadBalancingPolicy = Some("round_robin"), serviceConfig = None)
  def useCustomLoadBalancingPolicy(policy: String): GrpcServerConfigurationBuilder = copy(loadBalancingPolicy = Some(policy), serviceConfig = None)
  def useCustomLoadBalancingPolicy(policy: String, serviceConfigJson: String): GrpcServerConfigurationBuilder =
    copy(loadBalancingPolicy = Some(policy), serviceConfig = Some(JsonParser.parse(serviceConfigJson).asInstanceOf[JMap[String, ?]]))
  def unmatchedInboundMessageBufferSize(size: Int): GrpcServerConfigurationBuilder = copy(unmatchedInboundMessageBufferLimit = size)

  /** The channel credentials for this session: the given ones, else plaintext or TLS with the chosen trust manager. */
  def resolveChannelCredentials(session: Session, sslCredentials: => ChannelCredentials): Validation[ChannelCredentials] =
    channelCredentialsExpression match {
      case Some(expression) => expression(session)
      case None if plaintext => InsecureChannelCredentials.create().success
      case None             => sslCredentials.success
    }

  /** TLS credentials that trust what the trust manager setting says. */
  def tlsCredentials: ChannelCredentials = trustManager match {
    case StandardTrustManager => TlsChannelCredentials.create()
    case InsecureTrustManager =>
      TlsChannelCredentials.newBuilder().trustManager(InsecureTrustManagerFactory.INSTANCE.getTrustManagers*).build()
    case CustomCertificateTrustManager(path) => TlsChannelCredentials.newBuilder().trustManager(new File(path)).build()
  }

  def newChannel(credentials: ChannelCredentials): ManagedChannel = {
    val builder = target match {
      case Some(Left((host, port))) => Grpc.newChannelBuilderForAddress(host, port, credentials)
      case Some(Right(t))           => Grpc.newChannelBuilder(t, credentials)
      case None                     => throw new IllegalArgumentException(s"Server configuration '$name' has no address or target")
    }
    authority.foreach(builder.overrideAuthority)
    loadBalancingPolicy.foreach(builder.defaultLoadBalancingPolicy)
    serviceConfig.foreach(builder.defaultServiceConfig)
    builder.build()
  }
}

object GrpcServerConfigurationBuilder {
  sealed trait TrustManager
  case object StandardTrustManager extends TrustManager
  case object InsecureTrustManager extends TrustManager
  final case class CustomCertificateTrustManager(path: String) extends TrustManager

  /** Pick-first over a shuffled address list. */
  private val PickRandomServiceConfig: JMap[String, ?] =
    Collections.singletonMap(
      "loadBalancingConfig",
      Collections.singletonList(Collections.singletonMap("pick_first", Collections.singletonMap("shuffleAddressList", true))): JList[?]
    )
}
