package org.apache.kafka.common.config

/**
 * The client that publishes a broker's type to the broker-type topic.
 */
object BrokerTypeTopicClient {
  def clientId(clusterId: String, brokerId: Int): String = s"broker-type-topic-client-$clusterId-$brokerId"
}
