// Stand-in for the K2 storage service's client, which this program can't have (see README).
package io.confluent.k2.kafka

import java.util

/**
 * The client's entry to one K2 cluster, here held in memory, and the brokers that serve it.
 */
class K2Stack(brokerIds: util.List[Integer]) {
  private[kafka] val cluster = new K2Cluster
  private val metadataStore = new K2MetadataStore(cluster)
  private val controllerHandler = new K2ControllerHandler(cluster)
  private val mapper = new K2PartitionMapper(brokerIds)
  private val requestHandler = new K2RequestHandler(cluster)

  def topicMetadata(): K2MetadataStore = metadataStore

  def k2ControllerHandler(): K2ControllerHandler = controllerHandler

  def partitionMapper(): K2PartitionMapper = mapper

  def k2RequestHandler(): K2RequestHandler = requestHandler
}
