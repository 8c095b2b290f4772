/*
 * Builds each component of a broker in constructor order: metrics, scheduler, metadata cache
 * populator, quota managers and reporter, authorizer, API handlers and socket server. startup and
 * shutdown then start and stop them in a fixed order. main loads the properties file given as its
 * one argument, registers a JVM shutdown hook and blocks until shutdown releases the latch.
 */
package kafka.server

import java.util
import java.util.concurrent.{CountDownLatch, Executors}

import io.confluent.k2.kafka.K2Stack
import kafka.metrics.BrokerLoad
import kafka.network.{RequestChannel, SocketServer}
import kafka.server.metadata.K2MetadataCache
import kafka.utils.Logging
import org.apache.kafka.clients.CommonClientConfigs
import org.apache.kafka.common.metrics.{JmxReporter, KafkaMetricsContext, MetricConfig, Metrics}
import org.apache.kafka.common.utils.{Time, Utils}
import org.apache.kafka.metadata.ConfluentPartitionsPerTopicListener
import org.apache.kafka.server.authorizer.Authorizer
import org.apache.kafka.server.util.KafkaScheduler

/**
 * The broker: creates its parts, connects them and serves clients on its listener until it is shut down.
 */
class K2BrokerServer(val config: KafkaConfig) extends Logging {
  private val time = Time.SYSTEM
  // Reported over JMX, so that the broker load and the quota metrics can be read.
  private val metrics = new Metrics(new MetricConfig, util.List.of(new JmxReporter), time, new KafkaMetricsContext("kafka.server"))
  /**
   * Two threads, shared by the components that receive this scheduler, including the populator,
   * the load gauge and the quota report sender.
   */
  private val scheduler = new KafkaScheduler(2)
  // Runs the K2 calls' completions, which send the responses.
  private val executor = Executors.newCachedThreadPool()
  /**
   * Counted down at the end of shutdown, which releases awaitShutdown and lets main return.
   */
  private val shutdownLatch = new CountDownLatch(1)

  val stack = new K2Stack(util.List.of(config.brokerId))
  val metadataCache = new K2MetadataCache
  private val partitionsPerTopicListener = config.partitionsPerTopicListenerClassName.map(className =>
    Utils.newInstance(className, classOf[ConfluentPartitionsPerTopicListener]))
  private val populator = new K2MetadataCachePopulator(scheduler, stack, metadataCache, config.metadataRefreshIntervalMs, time,
    partitionsPerTopicListener)

  private val activeTenantsManager = new ActiveTenantsManager(time, config.quotaConsumptionReportingIntervalMs)
  private val quotas = QuotaFactory.instantiate(config, metrics, Some(activeTenantsManager))
  // The quota service is outside this program: each report is logged.
  private val quotaReportingThread = new DynamicQuotaReportingRequestThread(scheduler, report => info(s"Quota consumption report: $report"))
  private val reporter = new ClientQuotaMetricsReporter(new ClientQuotaMetricsReporterConfig(config), metrics,
    quotas.fetch, quotas.produce, Some(activeTenantsManager), Some(quotaReportingThread), Some(new BrokerLoad(scheduler, metrics)))

  private val authorizer: Option[Authorizer] = config.authorizerClassName.map { className =>
    val authorizer = Utils.newInstance(className, classOf[Authorizer])
    authorizer.configure(config.props.asInstanceOf[util.Map[String, _]])
    authorizer
  }

  private val requestChannel = new RequestChannel
  private val controllerApis = new K2ControllerApis(requestChannel, config.brokerId, config, authorizer, quotas, time,
    stack.k2ControllerHandler(), executor)
  private val partitionHandler = new K2ClientPartitionHandler(stack.k2RequestHandler(), executor, time,
    topicPartition => metadataCache.topicId(topicPartition.topic))
  /**
   * The address function is evaluated only when called, so it can refer to socketServer, which is
   * assigned on the next line; by the time a request is handled, the server exists and is bound.
   */
  private val apis: KafkaApis = new KafkaApis(requestChannel, config.brokerId, config.clusterId,
    () => (socketServer.host, socketServer.boundPort), metadataCache, controllerApis, partitionHandler, quotas, time)
  val socketServer = new SocketServer(config, requestChannel, apis)

  // The internal clients reach this broker on its own listener once it is bound.
  private def interBrokerClientConfigs: util.Map[String, Object] =
    // Before startup binds the socket, the port is -1, so no bootstrap servers are given.
    if (socketServer.boundPort <= 0) util.Map.of()
    else util.Map.of(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, s"${socketServer.host}:${socketServer.boundPort}")

  /**
   * Both arguments are factories, so the client configs are built when the creator uses them,
   * after startup has bound the port, rather than now.
   */
  private val brokerTypeTopicCreator = new BrokerTypeTopicCreator(() => new InternalAdmin(interBrokerClientConfigs), config,
    () => interBrokerClientConfigs, config.clusterId, false)

  /**
   * The scheduler starts first because the populator and reporter schedule tasks on it. The socket
   * server starts before the topic creator so that the creator's admin client can bootstrap from
   * the bound port.
   */
  def startup(): Unit = {
    scheduler.startup()
    populator.startup()
    reporter.init()
    socketServer.startup()
    brokerTypeTopicCreator.start()
    info(s"Broker ${config.brokerId} started")
  }

  /**
   * Background work that creates topics and refreshes metadata stops first, then the listener,
   * then the threads; metrics close after the authorizer, and the latch is released last so that
   * awaitShutdown returns only after everything is stopped.
   */
  def shutdown(): Unit = {
    info(s"Shutting down broker ${config.brokerId}")
    brokerTypeTopicCreator.shutdown()
    populator.close()
    socketServer.shutdown()
    scheduler.shutdown()
    executor.shutdown()
    authorizer.foreach(_.close())
    metrics.close()
    shutdownLatch.countDown()
  }

  def awaitShutdown(): Unit = shutdownLatch.await()
}

object K2BrokerServer {
  def main(args: Array[String]): Unit = {
    // Exactly one argument, the path to the properties file, is accepted.
    if (args.length != 1) {
      System.err.println("USAGE: kafka.server.K2BrokerServer server.properties")
      System.exit(1)
    }
    val server = new K2BrokerServer(new KafkaConfig(Utils.loadProps(args(0))))
    // The hook runs shutdown when the JVM exits, which also releases awaitShutdown below.
    Runtime.getRuntime.addShutdownHook(new Thread(() => server.shutdown(), "broker-shutdown-hook"))
    server.startup()
    server.awaitShutdown()
  }
}
