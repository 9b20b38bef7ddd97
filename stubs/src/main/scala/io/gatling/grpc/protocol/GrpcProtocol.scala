/** Stand-in for the gRPC core's protocol: its server configurations and the channels made from them. */
package io.gatling.grpc.protocol

import java.util.concurrent.{ ConcurrentHashMap, TimeUnit }
import java.util.concurrent.atomic.AtomicLong

import scala.jdk.CollectionConverters._

import io.gatling.commons.validation._
import io.gatling.core.protocol.Protocol
import io.gatling.core.session.Session

import io.grpc.{ ChannelCredentials, ManagedChannel }

final case class GrpcProtocolBuilder(servers: Seq[GrpcServerConfigurationBuilder]) {
  def serverConfiguration(name: String): GrpcServerConfigurationBuilder = GrpcServerConfigurationBuilder(name)
  def serverConfigurations(servers: Seq[GrpcServerConfigurationBuilder]): GrpcProtocolBuilder = copy(servers = this.servers ++ servers)
  def build: GrpcProtocol = new GrpcProtocol(servers)
}

object GrpcProtocolBuilder {
  val Empty: GrpcProtocolBuilder = GrpcProtocolBuilder(Nil)
}

final class GrpcProtocol(val servers: Seq[GrpcServerConfigurationBuilder]) extends Protocol with AutoCloseable {

  private val channels = new ConcurrentHashMap[(String, Any), ManagedChannel]
  private val sslCredentials = new ConcurrentHashMap[String, ChannelCredentials]
  private val calls = new AtomicLong

  /** The named configuration, or the only one. */
  def server(name: Option[String]): Validation[GrpcServerConfigurationBuilder] = name match {
    case Some(n) => servers.find(_.name == n).map(_.success).getOrElse(Failure(s"No server configuration named '$n'"))
    case None if servers.sizeIs == 1 => servers.head.success
    case None => Failure(s"${servers.size} server configurations: the call must name one")
  }

  /** One channel for all users when shared, else one per user; a pool's channels are used in turn. */
  def channel(server: GrpcServerConfigurationBuilder, session: Session): Validation[ManagedChannel] = {
    val owner = if (server.sharedChannel) "shared" else session.userId
    val key = (server.name, (owner, calls.getAndIncrement() % server.channelPoolSize))
    Option(channels.get(key)).map(_.success).getOrElse {
      def tls = if (server.sharedSslContext) sslCredentials.computeIfAbsent(server.name, _ => server.tlsCredentials) else server.tlsCredentials
      server.resolveChannelCredentials(session, tls).flatMap { credentials =>
        safely()(channels.computeIfAbsent(key, _ => server.newChannel(credentials)).success)
      }
    }
  }

  override def close(): Unit = channels.values.asScala.foreach { channel =>
    channel.shutdownNow()
    channel.awaitTermination(5, TimeUnit.SECONDS)
  }
}
