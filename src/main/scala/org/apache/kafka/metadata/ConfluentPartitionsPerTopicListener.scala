package org.apache.kafka.metadata

import java.util

/**
 * Told the partition count of every topic, for example by a plug-in that limits partitions per topic.
 */
trait ConfluentPartitionsPerTopicListener {
  /**
   * Replaces all that the listener knows: the partition count of each topic, the counts of topics that are
   * being expanded, and the topics that are being deleted.
   */
  def fullUpdate(partitionsPerTopic: util.Iterator[_ <: util.Map.Entry[String, Integer]],
                 expandingPartitionsPerTopic: util.Map[String, Integer],
                 deletingTopics: util.Set[String]): Unit
}
