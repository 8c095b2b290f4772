/*
 * Runs a background thread, started only when the broker-type topic is enabled, that first makes
 * sure a single-partition compacted topic exists through the internal admin client and then
 * publishes one record keyed "broker_type" holding this broker's configured type. Each phase
 * retries every 60 seconds until it succeeds or the shared stop flag is set. Topic creation always
 * finishes before publishing begins. shutdown sets the stop flag and interrupts the thread to end
 * either loop early.
 */
package kafka.server

import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Supplier
import java.util.Properties
import kafka.utils.Logging
import org.apache.kafka.clients.producer.{KafkaProducer, Producer, ProducerConfig, ProducerRecord, RecordMetadata}
import org.apache.kafka.common.config.{BrokerTypeTopicClient, TopicConfig}
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.kafka.common.utils.KafkaThread
import org.apache.kafka.metadata.TopicPlacement

import scala.util.Using

class BrokerTypeTopicCreator(_internalAdminSupplier: Supplier[InternalAdmin],
                             _config: KafkaConfig,
                             _interBrokerClientConfigs: Supplier[java.util.Map[String, Object]],
                             _clusterId: String,
                             _placementAware: Boolean) extends Logging {
  private val topicNumPartitions = 1

  private val brokerTypeTopicPlacementConstraint: Option[TopicPlacement] =
    _config.confluentConfig.brokerTypeTopicPlacementConstraint
  /**
   * A constraint counts as defined if either the broker-type-specific one or the general topic
   * placement constraints are configured.
   */
  private val isPlacementConstraintDefined = brokerTypeTopicPlacementConstraint.isDefined ||
    _config.confluentConfig.topicPlacementConstraints.isDefined

  private val topicReplicationFactor: Short = {
    if (isPlacementConstraintDefined && _placementAware) {
      // With a placement constraint on a placement-aware broker the
      // replication factor is left as -1.
      -1
    } else {
      // A positive configured factor wins, e.g. 3 gives 3; zero or a negative value falls back to
      // the broker's default replication factor.
      if (_config.confluentConfig.brokerTypeTopicReplicationFactor > 0) {
        _config.confluentConfig.brokerTypeTopicReplicationFactor
      } else {
        _config.defaultReplicationFactor.shortValue
      }
    }
  }

  private val topicConfig = {
    val properties = new Properties
    properties.put(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT)
    // Only the broker-type-specific constraint is written into the topic config; the general
    // placement constraints only affect the replication factor above.
    brokerTypeTopicPlacementConstraint.foreach(
      placement => properties.put("confluent.placement.constraints",
      placement.toJson))
    properties
  }

  /**
   * The same backoff applies to the topic-creation retries and the produce retries.
   */
  private val topicCreationBackoffMs = 60000
  private val brokerTypeKey = "broker_type"
  private val clientId = BrokerTypeTopicClient.clientId(_clusterId, _config.brokerId)
  private val stop: AtomicBoolean = new AtomicBoolean(false)

  private def ensureTopicCreated(): Unit = {
    // When shutdown interrupts the sleep, Thread.sleep throws InterruptedException, which is not
    // caught here, so the thread body ends.
    while (!maybeCreateTopic() && !stop.get()) {
      warn(s"Failed to create __internal_confluent_only_broker_info, will retry in $topicCreationBackoffMs")
      Thread.sleep(topicCreationBackoffMs)
    }
  }

  /**
   * Try to create the topic.
   * Returns true if the topic was ensured, false if it should be retried.
   */
  private def maybeCreateTopic(): Boolean = {
    // An empty inter-broker client config means no bootstrap server was resolved, so the admin
    // client is not contacted and the caller retries.
    if (_interBrokerClientConfigs.get().isEmpty) {
      info("Could not resolve bootstrap server. Will retry.")
      return false
    }
    try {
      info(s"Try creating topic __internal_confluent_only_broker_info with $topicNumPartitions partition(s) and $topicReplicationFactor replication factor.")
      _internalAdminSupplier.get().ensureTopic("__internal_confluent_only_broker_info", topicNumPartitions, topicReplicationFactor, topicConfig)
      true
    } catch {
      // Every exception from ensureTopic becomes false, so the outer loop retries after the
      // backoff.
      case e: Exception =>
        warn(s"Error creating topic", e)
        false
    }
  }

  private def ensureRecordPublished(): Unit = {
    val brokerTypeValue = _config.confluentConfig.brokerType
    val record = new ProducerRecord[String, String]("__internal_confluent_only_broker_info", brokerTypeKey, brokerTypeValue)
    // The success callback is the only place that sets this flag, and the flag is what ends the
    // produce loop.
    val recordPublished = new AtomicBoolean(false)

    def produceCallback(metadata: RecordMetadata, e: Exception): Unit = {
      if (e != null) {
        warn("Record produce failed", e)
      } else {
        info(s"Record has been added successfully at $metadata.")
        recordPublished.set(true)
      }
    }

    Using.resource(newProducer()) { producer =>
      while (!recordPublished.get() && !stop.get()) {
        info(s"Producing record $record")
        // get() blocks until this single send completes, so records never overlap. A failed send is
        // logged by the callback and retried after the backoff.
        try producer.send(record, produceCallback _).get()
        catch { case _: ExecutionException => }
        // The backoff also runs after a successful send, so the loop exits only after one more
        // 60-second sleep.
        Thread.sleep(topicCreationBackoffMs)
      }
    }
  }

  private def newProducer(): Producer[String, String] = {
    val properties = new Properties
    // The inter-broker client settings are copied first so that the overrides below take
    // precedence over them.
    _interBrokerClientConfigs.get().forEach { (key, value) =>
      properties.put(key, value)
    }

    // Retries are turned off in the producer because the outer loop does the retrying.
    properties.setProperty(ProducerConfig.ACKS_CONFIG, "all")
    properties.setProperty(ProducerConfig.RETRIES_CONFIG, "0")
    properties.setProperty(ProducerConfig.CLIENT_ID_CONFIG, clientId)
    properties.setProperty(ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, "1")
    // metrics push and metric reporters are disabled for this producer
    properties.setProperty(ProducerConfig.ENABLE_METRICS_PUSH_CONFIG, "false")
    properties.remove(ProducerConfig.METRIC_REPORTER_CLASSES_CONFIG)
    new KafkaProducer[String, String](properties, new StringSerializer, new StringSerializer)
  }

  /**
   * The final true argument makes this a daemon thread, so it does not keep the JVM alive.
   */
  private val creatorThread: KafkaThread = new KafkaThread(
    getClass.getSimpleName,
    () => {
      ensureTopicCreated()
      ensureRecordPublished()
      info(s"Ending the ${getClass.getSimpleName} thread.")
    }, true)

  def start(): Unit = {
    if (_config.confluentConfig.brokerTypeTopicEnabled) {
      creatorThread.start()
    }
  }

  def shutdown(): Unit = {
    if (creatorThread.isAlive) {
      // The stop flag is set before the interrupt so that a loop that wakes up sees it and exits;
      // join then waits for the thread to finish.
      stop.set(true)
      creatorThread.interrupt()
      creatorThread.join()
    }
  }

}
