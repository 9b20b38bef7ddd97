/** A stand-in gRPC server on loopback for the examples and tests. */
package stubs

import java.io.{ ByteArrayInputStream, File, InputStream }
import java.net.{ InetAddress, InetSocketAddress }
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{ Files, StandardCopyOption }
import java.util.concurrent.TimeUnit

import scala.jdk.CollectionConverters.*

import io.grpc.*
import io.grpc.MethodDescriptor.MethodType
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.{ ServerCalls, StreamObserver }

/** A running test server; close it when done. */
final class GrpcTestServer private (server: Server) extends AutoCloseable {

  /** The port the server listens on, on the loopback address. */
  def port: Int = server.getPort

  /** Stops the server at once. */
  def close(): Unit = { server.shutdownNow(); server.awaitTermination(5, TimeUnit.SECONDS) }
}

/** Methods of the `test.Greeter` service, and a way to start it. */
object GrpcTestServer {

  /** UTF-8 string marshaller used by every method. */
  val marshaller: MethodDescriptor.Marshaller[String] = new MethodDescriptor.Marshaller[String] {
    def stream(value: String): InputStream = new ByteArrayInputStream(value.getBytes(UTF_8))
    def parse(stream: InputStream): String = new String(stream.readAllBytes(), UTF_8)
  }

  private def method(name: String, kind: MethodType): MethodDescriptor[String, String] =
    MethodDescriptor.newBuilder(marshaller, marshaller).setType(kind)
      .setFullMethodName(s"test.Greeter/$name").build()

  /** Unary: `name` -> `Hello, name!`. */
  val Unary: MethodDescriptor[String, String] = method("Hello", MethodType.UNARY)

  /** Server streaming: one response per comma-separated part. */
  val ServerStream: MethodDescriptor[String, String] = method("Split", MethodType.SERVER_STREAMING)

  /** Client streaming: all requests joined with `,`. */
  val ClientStream: MethodDescriptor[String, String] = method("Join", MethodType.CLIENT_STREAMING)

  /** Bidi streaming: each request upper-cased. */
  val Bidi: MethodDescriptor[String, String] = method("Upper", MethodType.BIDI_STREAMING)

  /** The server certificate as a temp file, for client trust managers. */
  lazy val certificateFile: File = {
    val file = File.createTempFile("localhost", ".crt")
    file.deleteOnExit()
    val in = resource("localhost.crt")
    try Files.copy(in, file.toPath, StandardCopyOption.REPLACE_EXISTING)
    finally in.close()
    file
  }

  /** Starts the server on a free loopback port, with TLS or plaintext. */
  def start(tls: Boolean): GrpcTestServer = {
    val credentials =
      if (tls) TlsServerCredentials.create(resource("localhost.crt"), resource("localhost.key"))
      else InsecureServerCredentials.create()
    val address = new InetSocketAddress(InetAddress.getLoopbackAddress, 0)
    new GrpcTestServer(NettyServerBuilder.forAddress(address, credentials)
      .addService(ServerInterceptors.intercept(service, EchoHeaders)).build().start())
  }

  private def resource(name: String): InputStream = getClass.getResourceAsStream(s"/stubs/$name")

  // `sleep:N` makes the server wait N ms before answering.
  private def maybeSleep(message: String): Unit =
    try if (message.startsWith("sleep:")) message.drop(6).trim.toLongOption.foreach(Thread.sleep)
    catch { case _: InterruptedException => Thread.currentThread.interrupt() }

  private def service: ServerServiceDefinition = ServerServiceDefinition
    .builder("test.Greeter")
    .addMethod(Unary, ServerCalls.asyncUnaryCall[String, String] { (name, out) =>
      if (name.isEmpty) out.onError(
        Status.INVALID_ARGUMENT.withDescription("name must not be empty").asRuntimeException())
      else { maybeSleep(name); out.onNext(s"Hello, $name!"); out.onCompleted() }
    })
    .addMethod(ServerStream, ServerCalls.asyncServerStreamingCall[String, String] { (request, out) =>
      request.split(",").map(_.trim).foreach { part => maybeSleep(part); out.onNext(part) }
      out.onCompleted()
    })
    .addMethod(ClientStream, ServerCalls.asyncClientStreamingCall[String, String] { out =>
      val all = Seq.newBuilder[String]
      observer(
        msg => { maybeSleep(msg); all += msg },
        () => { out.onNext(all.result().mkString(",")); out.onCompleted() })
    })
    .addMethod(Bidi, ServerCalls.asyncBidiStreamingCall[String, String] { out =>
      observer(msg => { maybeSleep(msg); out.onNext(msg.toUpperCase) }, () => out.onCompleted())
    })
    .build()

  private def observer(next: String => Unit, done: () => Unit): StreamObserver[String] =
    new StreamObserver[String] {
      def onNext(msg: String): Unit = next(msg)
      def onError(t: Throwable): Unit = ()
      def onCompleted(): Unit = done()
    }

  // Echoes `x-*` and `authorization` request headers as response headers and trailers.
  private object EchoHeaders extends ServerInterceptor {
    def interceptCall[Q, R](
        call: ServerCall[Q, R], headers: Metadata, next: ServerCallHandler[Q, R]): ServerCall.Listener[Q] = {
      val echo = new Metadata()
      headers.keys.asScala.filter(k => k.startsWith("x-") || k == "authorization").foreach { k =>
        if (k.endsWith("-bin")) copy(headers, echo, Metadata.Key.of(k, Metadata.BINARY_BYTE_MARSHALLER))
        else copy(headers, echo, Metadata.Key.of(k, Metadata.ASCII_STRING_MARSHALLER))
      }
      val echoing = new ForwardingServerCall.SimpleForwardingServerCall[Q, R](call) {
        override def sendHeaders(h: Metadata): Unit = { h.merge(echo); super.sendHeaders(h) }
        override def close(status: Status, t: Metadata): Unit = { t.merge(echo); super.close(status, t) }
      }
      next.startCall(echoing, headers)
    }

    private def copy[T](from: Metadata, to: Metadata, key: Metadata.Key[T]): Unit =
      Option(from.getAll(key)).foreach(_.asScala.foreach(to.put(key, _)))
  }
}
