/*
 * Accepts plaintext TCP connections on the configured listener and serves each one on its own
 * daemon thread. A request is read as a 4-byte size followed by that many bytes, parsed into a
 * header and RequestContext, and handed to KafkaApis with a writer that prefixes the response with
 * its length. When a response is expected, the connection thread blocks until that writer runs, so
 * a connection has at most one request in flight and its responses come back in order. shutdown
 * clears the running flag and closes the server socket, which ends the accept loop.
 */
package kafka.network

import java.io.EOFException
import java.net.{InetSocketAddress, URI}
import java.nio.ByteBuffer
import java.nio.channels.{ServerSocketChannel, SocketChannel}
import java.util
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

import kafka.server.{KafkaApis, KafkaConfig}
import kafka.utils.Logging
import org.apache.kafka.common.Configurable
import org.apache.kafka.common.config.ConfigException
import org.apache.kafka.common.network.{ClientInformation, ListenerName}
import org.apache.kafka.common.requests.{RequestContext, RequestHeader}
import org.apache.kafka.common.security.auth.{KafkaPrincipal, KafkaPrincipalBuilder, PlaintextAuthenticationContext, SecurityProtocol}
import org.apache.kafka.common.utils.{KafkaThread, Utils}

/**
 * Serves the PLAINTEXT listener: a thread per connection reads size-prefixed requests, hands each to KafkaApis and
 * waits for its response to be written before it reads the next.
 */
class SocketServer(config: KafkaConfig, requestChannel: RequestChannel, apis: KafkaApis) extends Logging {
  private val listener = new URI(config.listeners)
  if (listener.getScheme != SecurityProtocol.PLAINTEXT.name)
    throw new ConfigException(s"Only a PLAINTEXT listener is supported, not ${config.listeners}")
  private val listenerName = ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT)
  private val serverChannel = ServerSocketChannel.open()
  private val connectionIds = new AtomicInteger()
  /**
   * Volatile so that the acceptor and connection threads see the write that shutdown makes.
   */
  @volatile private var running = true
  // Builds each connection's principal; none makes every connection ANONYMOUS.
  private val principalBuilder: Option[KafkaPrincipalBuilder] = config.principalBuilderClassName.map { className =>
    val builder = Utils.newInstance(className, classOf[KafkaPrincipalBuilder])
    builder match {
      // configure is called only on builders that implement Configurable, with the broker's whole
      // property set.
      case configurable: Configurable => configurable.configure(config.props.asInstanceOf[util.Map[String, _]])
      case _ =>
    }
    builder
  }

  val host: String = listener.getHost

  /**
   * Before startup binds the socket this is -1; with port 0 in the listener it is the ephemeral
   * port chosen at bind.
   */
  def boundPort: Int = serverChannel.socket.getLocalPort

  def startup(): Unit = {
    serverChannel.bind(new InetSocketAddress(host, listener.getPort))
    info(s"Listening on $host:$boundPort")
    new KafkaThread("socket-server-acceptor", () => {
      while (running) {
        try {
          val channel = serverChannel.accept()
          // Daemon threads, so open connections do not keep the JVM alive.
          new KafkaThread(s"connection-${connectionIds.incrementAndGet}", () => serve(channel), true).start()
        } catch {
          // Once shutdown closes the server socket, accept throws; the running check keeps that
          // expected exception out of the error log.
          case e: Exception => if (running) error("Error accepting a connection", e)
        }
      }
    }, true).start()
  }

  private def serve(channel: SocketChannel): Unit = {
    val remote = channel.getRemoteAddress.asInstanceOf[InetSocketAddress]
    val connectionId = s"${channel.getLocalAddress}-$remote"
    try {
      val principal = principalBuilder.map(_.build(new PlaintextAuthenticationContext(remote.getAddress, listenerName.value)))
        .getOrElse(KafkaPrincipal.ANONYMOUS)
      while (running) {
        // The frame size is a big-endian int; the next read takes exactly that many bytes.
        val size = read(channel, 4).getInt
        val buffer = read(channel, size)
        val header = RequestHeader.parse(buffer)
        val context = new RequestContext(header, connectionId, remote.getAddress, principal, listenerName,
          SecurityProtocol.PLAINTEXT, ClientInformation.EMPTY, false)
        // Completed by the writer below, so that the loop can wait until the response has been
        // written.
        val responded = new CompletableFuture[Unit]()
        val request = new RequestChannel.Request(context, buffer, response => {
          val sizePrefix = ByteBuffer.allocate(4).putInt(response.remaining)
          sizePrefix.flip()
          channel.write(Array(sizePrefix, response))
          responded.complete(())
        })
        apis.handle(request)
        // When KafkaApis expects no response, the loop goes straight on to read the next request.
        if (apis.expectsResponse(request)) responded.get()
      }
    } catch {
      // read throws EOFException when the client closes the connection, whether between frames or
      // in the middle of one.
      case _: EOFException => debug(s"Connection $connectionId closed by the client")
      case e: Exception => if (running) warn(s"Closing connection $connectionId: $e")
    } finally {
      Utils.closeQuietly(channel, connectionId)
    }
  }

  private def read(channel: SocketChannel, size: Int): ByteBuffer = {
    val buffer = ByteBuffer.allocate(size)
    while (buffer.hasRemaining) {
      // A negative count means end of stream; the loop otherwise repeats until the buffer is full,
      // because a single read may return fewer bytes.
      if (channel.read(buffer) < 0) throw new EOFException()
    }
    // Flip so that callers read from position 0 up to what was filled.
    buffer.flip()
    buffer
  }

  def shutdown(): Unit = {
    // The flag is cleared before the socket is closed, so the acceptor's resulting exception is
    // not logged; connection threads see the flag only once their current read or response
    // returns.
    running = false
    Utils.closeQuietly(serverChannel, "server socket")
  }
}
