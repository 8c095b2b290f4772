package kafka.server

import kafka.network.RequestChannel
import kafka.server.QuotaFactory.QuotaManagers
import org.apache.kafka.common.requests.AbstractResponse
import org.apache.kafka.common.utils.Time

class RequestHandlerHelper(requestChannel: RequestChannel, quotas: QuotaManagers, time: Time) {

  /**
   * Builds the response with the throttle time the request earned and sends it. This broker keeps quotas only on
   * produced and fetched bytes, which the produce and fetch handlers record themselves, so the requests sent
   * through here earn no throttle time.
   */
  def sendResponseMaybeThrottle(request: RequestChannel.Request, createResponse: Int => AbstractResponse): Unit = {
    requestChannel.sendResponse(request, createResponse(0))
  }
}
