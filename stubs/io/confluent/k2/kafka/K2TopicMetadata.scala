// Stand-in for the K2 storage service's client, which this program can't have (see README).
package io.confluent.k2.kafka

import io.confluent.k2.kafka.K2TopicMetadata.K2TopicLifecycleState
import org.apache.kafka.common.Uuid

/**
 * A topic as K2's metadata store holds it at one moment.
 */
case class K2TopicMetadata(id: Uuid,
                           name: String,
                           partitions: Int,
                           expandedToPartitions: Int,
                           state: K2TopicLifecycleState,
                           configs: Map[String, String]) {
  def topicId(): Uuid = id
  def topicName(): String = name
  def numPartitions(): Int = partitions
  def lastExpandedToPartitionCount(): Int = expandedToPartitions
  def k2TopicLifecycleState(): K2TopicLifecycleState = state
}

object K2TopicMetadata {
  sealed trait K2TopicLifecycleState

  object K2TopicLifecycleState {
    case object CREATING extends K2TopicLifecycleState
    case object ONLINE extends K2TopicLifecycleState
    case object DELETING extends K2TopicLifecycleState
  }
}
