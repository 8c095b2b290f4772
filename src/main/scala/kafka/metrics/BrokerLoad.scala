/*
 * Keeps the latest usage and limit reported for each quota type and publishes the largest
 * usage-to-limit ratio as a gauge. Callers report through updateReportedUsage, possibly from tasks
 * they register with schedule, and the gauge recomputes from the map each time it is sampled.
 */
package kafka.metrics

import java.util.concurrent.ConcurrentHashMap

import kafka.utils.Logging
import org.apache.kafka.common.metrics.{Gauge, Metrics}
import org.apache.kafka.server.quota.ClientQuotaType
import org.apache.kafka.server.util.KafkaScheduler

import scala.jdk.CollectionConverters._

/**
 * The broker's load: for each quota type, the usage reported against the broker's limit. The metric "broker-load"
 * is the highest of those shares.
 */
class BrokerLoad(scheduler: KafkaScheduler, metrics: Metrics) extends Logging {
  /**
   * Reporters write and the gauge reads from different threads; each quota type holds only its
   * latest pair, because put replaces it.
   */
  private val usageAndLimit = new ConcurrentHashMap[ClientQuotaType, (Double, Double)]()

  metrics.addMetric(metrics.metricName("broker-load", "broker-load-metrics", "The highest share of the broker's limit used by one quota type"),
    ((_, _) => brokerLoad): Gauge[Double])

  def schedule(name: String, callback: () => Unit, period: Long): Unit =
    scheduler.schedule(name, () => callback(), period, period)

  def updateReportedUsage(quotaType: ClientQuotaType, usage: Double, limit: Double): Unit = {
    debug(s"Broker usage of $quotaType is $usage of $limit")
    usageAndLimit.put(quotaType, (usage, limit))
  }

  /**
   * With produce at 30 of 100 and fetch at 80 of 100 this is 0.8; with no reports yet it is 0.0.
   */
  def brokerLoad: Double = usageAndLimit.values.asScala.map { case (usage, limit) => usage / limit }.maxOption.getOrElse(0.0)
}
