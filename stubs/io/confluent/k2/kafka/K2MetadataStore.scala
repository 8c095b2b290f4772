// Stand-in for the K2 storage service's client, which this program can't have (see README).
package io.confluent.k2.kafka

import java.util

import scala.jdk.CollectionConverters._

/**
 * Lists the topics of the K2 cluster.
 */
class K2MetadataStore private[kafka] (cluster: K2Cluster) {
  def listTopics(filter: K2MetadataStore.Filter): K2Future[util.List[K2TopicMetadata]] =
    K2Future.call[util.List[K2TopicMetadata]](_ => new util.ArrayList())(new util.ArrayList(cluster.topics.asJava))
}

object K2MetadataStore {
  sealed trait Filter

  object Filter {
    // Every topic, whatever its state.
    case object NONE extends Filter
  }
}
