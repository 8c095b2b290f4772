// Stand-in for the K2 storage service's client, which this program can't have (see README).
package io.confluent.k2.kafka

import org.apache.kafka.common.TopicIdPartition

/**
 * What one call asks of one partition: the records to produce (MemoryRecords), where to fetch from
 * (FetchRequestData.FetchPartition), or the timestamp to list the offset of (a Long: -2 earliest, -1 latest).
 */
class PartitionRequest(val topicIdPartition: TopicIdPartition, val request: Any) {
  override def toString: String = s"PartitionRequest($topicIdPartition, $request)"
}

/**
 * The answer for one partition.
 */
class PartitionResponse[T](val topicIdPartition: TopicIdPartition, val response: T) {
  override def toString: String = s"PartitionResponse($topicIdPartition, $response)"
}
