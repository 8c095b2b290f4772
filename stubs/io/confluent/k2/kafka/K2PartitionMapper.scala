// Stand-in for the K2 storage service's client, which this program can't have (see README).
package io.confluent.k2.kafka

import java.util

import org.apache.kafka.common.Uuid

/**
 * Assigns each partition of a topic to one broker of the stack, spreading the partitions of a topic round the brokers.
 */
class K2PartitionMapper private[kafka] (brokerIds: util.List[Integer]) {
  /**
   * For each topic, the broker of each partition, by partition index.
   */
  def assignments(topics: util.List[K2TopicMetadata]): K2Future[util.Map[Uuid, util.List[Integer]]] =
    K2Future.call[util.Map[Uuid, util.List[Integer]]](_ => util.Collections.emptyMap()) {
      val assignments = new util.HashMap[Uuid, util.List[Integer]]()
      topics.forEach { topic =>
        val first = Math.floorMod(topic.topicId().hashCode, brokerIds.size)
        val brokers = new util.ArrayList[Integer]()
        (0 until topic.numPartitions()).foreach(partition => brokers.add(brokerIds.get((first + partition) % brokerIds.size)))
        assignments.put(topic.topicId(), brokers)
      }
      assignments
    }
}
