package kafka.server.metadata

import java.util

import io.confluent.k2.kafka.K2TopicMetadata
import org.apache.kafka.common.Uuid

import scala.jdk.CollectionConverters._

/**
 * The topics this broker serves and the broker each of their partitions is assigned to, as the last refresh from K2
 * left them. Each refresh replaces the whole cache.
 */
class K2MetadataCache {
  private case class Snapshot(topics: util.List[K2TopicMetadata], assignments: util.Map[Uuid, util.List[Integer]]) {
    val idsToNames: util.Map[Uuid, String] = topics.asScala.map(t => t.topicId() -> t.topicName()).toMap.asJava
    val namesToIds: Map[String, Uuid] = topics.asScala.map(t => t.topicName() -> t.topicId()).toMap
  }

  @volatile private var snapshot = Snapshot(util.Collections.emptyList(), util.Collections.emptyMap())

  def setTopicsAndAssignments(topics: util.List[K2TopicMetadata], assignments: util.Map[Uuid, util.List[Integer]]): Unit = {
    snapshot = Snapshot(topics, new util.HashMap(assignments))
  }

  def topicIdsToNames(): util.Map[Uuid, String] = snapshot.idsToNames

  def topicId(topicName: String): Option[Uuid] = snapshot.namesToIds.get(topicName)

  /**
   * The broker of each partition of the topic, by partition index; empty for a topic the cache doesn't hold.
   */
  def partitionLeaders(topicId: Uuid): util.List[Integer] =
    snapshot.assignments.getOrDefault(topicId, util.Collections.emptyList())
}
