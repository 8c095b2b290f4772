// Stand-in for the K2 storage service, which this program can't have (see README): one cluster held in memory.
package io.confluent.k2.kafka

import java.util

import io.confluent.k2.kafka.K2TopicMetadata.K2TopicLifecycleState.DELETING
import org.apache.kafka.common.Uuid

import scala.jdk.CollectionConverters._

/**
 * The topics of the cluster and the logs of their partitions. Callers that read and then write hold its lock.
 */
private[kafka] class K2Cluster {
  private val topicsById = new util.LinkedHashMap[Uuid, K2TopicMetadata]()
  private val logs = new util.HashMap[(Uuid, Int), PartitionLog]()

  def topics: List[K2TopicMetadata] = synchronized(topicsById.values.asScala.toList)

  def topic(id: Uuid): Option[K2TopicMetadata] = synchronized(Option(topicsById.get(id)))

  // The topic of that name that is not being deleted.
  def liveTopic(name: String): Option[K2TopicMetadata] = topics.find(t => t.name == name && t.state != DELETING)

  def put(topic: K2TopicMetadata): Unit = synchronized(topicsById.put(topic.id, topic))

  def remove(id: Uuid, partitionCount: Int): Unit = synchronized {
    topicsById.remove(id)
    (0 until partitionCount).foreach(partition => logs.remove((id, partition)))
  }

  def createLogs(id: Uuid, partitionCount: Int): Unit = synchronized {
    (0 until partitionCount).foreach(partition => logs.putIfAbsent((id, partition), new PartitionLog))
  }

  // The log of a partition that exists and whose topic is not being deleted.
  def log(id: Uuid, partition: Int): Option[PartitionLog] = synchronized {
    topic(id).filter(_.state != DELETING).flatMap(_ => Option(logs.get((id, partition))))
  }
}
