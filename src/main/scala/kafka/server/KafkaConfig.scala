package kafka.server

import java.util

import org.apache.kafka.metadata.TopicPlacement

/**
 * The broker's settings, read from the properties it starts with. A setting that is absent or blank takes its default.
 */
class KafkaConfig(val props: util.Map[_, _]) {
  private def value(name: String): Option[String] = Option(props.get(name)).map(_.toString.trim).filter(_.nonEmpty)
  private def int(name: String, default: Int): Int = value(name).map(_.toInt).getOrElse(default)
  private def long(name: String, default: Long): Long = value(name).map(_.toLong).getOrElse(default)
  private def double(name: String, default: Double): Double = value(name).map(_.toDouble).getOrElse(default)
  private def boolean(name: String, default: Boolean): Boolean = value(name).map(_.toBoolean).getOrElse(default)

  val brokerId: Int = int("broker.id", 0)
  val clusterId: String = value("cluster.id").getOrElse("k2-cluster")
  // PLAINTEXT://host:port; port 0 takes a free port.
  val listeners: String = value("listeners").getOrElse("PLAINTEXT://localhost:9092")
  val numPartitions: Int = int("num.partitions", 1)
  val defaultReplicationFactor: Int = int("default.replication.factor", 1)
  val deleteTopicEnable: Boolean = boolean("delete.topic.enable", true)
  val applyCreateTopicsPolicyToCreatePartitions: Boolean = boolean("create.topic.policy.apply.to.create.partitions", false)
  val authorizerClassName: Option[String] = value("authorizer.class.name")
  val principalBuilderClassName: Option[String] = value("principal.builder.class")
  val partitionsPerTopicListenerClassName: Option[String] = value("partitions.per.topic.listener.class")
  val metadataRefreshIntervalMs: Long = long("k2.metadata.refresh.interval.ms", 1000L)

  // Client quotas: a default byte rate per entity (none means no limit) and the broker's whole limit per quota type.
  val producerByteRateDefault: Option[Double] = value("quota.producer.default").map(_.toDouble)
  val consumerByteRateDefault: Option[Double] = value("quota.consumer.default").map(_.toDouble)
  val brokerProducerByteRateLimit: Double = double("quota.broker.producer.limit", Double.MaxValue)
  val brokerConsumerByteRateLimit: Double = double("quota.broker.consumer.limit", Double.MaxValue)
  val quotaConsumptionReportingEnable: Boolean = boolean("quota.consumption.reporting.enable", false)
  val brokerLoadReportingEnable: Boolean = boolean("quota.broker.load.reporting.enable", false)
  val quotaConsumptionReportingIntervalMs: Long = long("quota.consumption.reporting.interval.ms", 30000L)
  val elasticCkuEnable: Boolean = boolean("quota.elastic.cku.enable", false)
  val minReportedUsage: Double = double("quota.min.reported.usage", 0.0)

  val confluentConfig: BrokerTypeConfig = new BrokerTypeConfig

  /**
   * The broker type, its internal topic, and the placement constraints of topics.
   */
  class BrokerTypeConfig {
    val brokerType: String = value("broker.type").getOrElse("")
    val brokerTypeTopicEnabled: Boolean = boolean("broker.type.topic.enable", false)
    // Zero or negative falls back to the broker's default replication factor.
    val brokerTypeTopicReplicationFactor: Short = int("broker.type.topic.replication.factor", -1).toShort
    val brokerTypeTopicPlacementConstraint: Option[TopicPlacement] =
      value("broker.type.topic.placement.constraints").map(TopicPlacement.parse)
    val topicPlacementConstraints: Option[TopicPlacement] = value("topic.placement.constraints").map(TopicPlacement.parse)
  }
}
