package kafka.network

import java.nio.ByteBuffer

import kafka.utils.Logging
import org.apache.kafka.common.requests.{AbstractRequest, AbstractResponse, RequestContext, RequestHeader}

import scala.reflect.ClassTag

object RequestChannel {
  /**
   * One request read from a connection: its header and context, the parsed body, and the connection's writer,
   * which takes a serialized response (header and body, without the size prefix).
   */
  class Request(val context: RequestContext, buffer: ByteBuffer, val sendToConnection: ByteBuffer => Unit) {
    val header: RequestHeader = context.header
    private val bodyAndSize = context.parseRequest(buffer)

    def body[T <: AbstractRequest](implicit classTag: ClassTag[T]): T = bodyAndSize.request match {
      case r: T => r
      case r => throw new ClassCastException(s"Expected request with type ${classTag.runtimeClass}, but found ${r.getClass}")
    }

    override def toString: String = s"Request(${header.apiKey}, correlationId=${header.correlationId}, clientId=${header.clientId})"
  }
}

/**
 * Hands each response back to the connection its request came from.
 */
class RequestChannel extends Logging {
  def sendResponse(request: RequestChannel.Request, response: AbstractResponse): Unit = {
    trace(s"Sending ${request.header.apiKey} response to $request")
    request.sendToConnection(request.context.buildResponseEnvelopePayload(response))
  }
}
