package kafka.server

import java.util
import java.util.concurrent.TimeUnit

import io.confluent.kafka.multitenant.MultiTenantPrincipal
import kafka.utils.Logging
import org.apache.kafka.common.{Cluster, MetricName}
import org.apache.kafka.common.metrics.{MeasurableStat, MetricConfig, Metrics, Quota, QuotaViolationException, Sensor}
import org.apache.kafka.common.metrics.stats.{Avg, Rate}
import org.apache.kafka.common.security.auth.KafkaPrincipal
import org.apache.kafka.server.quota.{ClientQuotaCallback, ClientQuotaEntity, ClientQuotaType}

import scala.jdk.CollectionConverters._

sealed trait QuotaType

object QuotaType {
  case object Produce extends QuotaType
  case object Fetch extends QuotaType

  def toClientQuotaType(quotaType: QuotaType): ClientQuotaType = quotaType match {
    case Produce => ClientQuotaType.PRODUCE
    case Fetch => ClientQuotaType.FETCH
  }
}

/**
 * A quota callback that also tells the parent of an entity, whose quota the entity's usage counts towards.
 * Entities with no parent (empty tags) are the top-level ones.
 */
trait ParentQuotaCallback extends ClientQuotaCallback {
  def parentQuotaMetricTags(quotaType: ClientQuotaType, metricTags: util.Map[String, String]): util.Map[String, String]
}

/**
 * The broker's quota callback: a tenant's connections are one entity, any other user and client id pair is one, and
 * none has a parent. Every entity has the default byte rate of the broker config as its limit; none configured
 * means no limit.
 */
class DefaultQuotaCallback(config: KafkaConfig) extends ParentQuotaCallback {
  override def quotaMetricTags(quotaType: ClientQuotaType, principal: KafkaPrincipal, clientId: String): util.Map[String, String] =
    principal match {
      case tenantPrincipal: MultiTenantPrincipal => Map("tenant" -> tenantPrincipal.tenantMetadata().tenantName).asJava
      case _ => Map("user" -> principal.getName, "client-id" -> clientId).asJava
    }

  override def quotaLimit(quotaType: ClientQuotaType, metricTags: util.Map[String, String]): java.lang.Double = {
    val limit = if (quotaType == ClientQuotaType.PRODUCE) config.producerByteRateDefault else config.consumerByteRateDefault
    limit.map(Double.box).orNull
  }

  override def parentQuotaMetricTags(quotaType: ClientQuotaType, metricTags: util.Map[String, String]): util.Map[String, String] =
    util.Collections.emptyMap()

  override def updateQuota(quotaType: ClientQuotaType, entity: ClientQuotaEntity, newValue: Double): Unit =
    throw new UnsupportedOperationException("Quota limits come from the broker config")

  override def removeQuota(quotaType: ClientQuotaType, entity: ClientQuotaEntity): Unit =
    throw new UnsupportedOperationException("Quota limits come from the broker config")

  override def quotaResetRequired(quotaType: ClientQuotaType): Boolean = false

  override def updateClusterMetadata(cluster: Cluster): Boolean = false

  override def configure(configs: util.Map[String, _]): Unit = {}

  override def close(): Unit = {}
}

/**
 * Records the bytes each entity produces or fetches against its quota, and the time it is throttled for going over.
 */
class ClientQuotaManager(metrics: Metrics,
                         val quotaType: QuotaType,
                         val quotaCallback: ParentQuotaCallback,
                         activeTenantsManager: Option[ActiveTenantsManager],
                         brokerQuotaLimit: Double) extends Logging {
  val clientQuotaType: ClientQuotaType = QuotaType.toClientQuotaType(quotaType)
  private val metricConfig = new MetricConfig()
  // A sensor that is not recorded for this long is removed by Metrics.
  private val inactiveSensorExpirationSeconds = TimeUnit.HOURS.toSeconds(1)

  /**
   * Records the bytes, and the throttle time they earn, and returns that throttle time.
   */
  def recordAndGetThrottleTimeMs(principal: KafkaPrincipal, clientId: String, bytes: Double, timeMs: Long): Int = {
    val metricTags = quotaCallback.quotaMetricTags(clientQuotaType, principal, clientId).asScala.toMap
    activeTenantsManager.foreach(_.trackActiveTenant(metricTags, resetQuotaCallback))
    val throttleTimeMs = try {
      rateSensor(metricTags).record(bytes, timeMs)
      0
    } catch {
      case e: QuotaViolationException =>
        // The time it takes the rate, measured over its current window, to fall back to the bound.
        val rateMetric = metrics.metric(clientRateMetricName(metricTags))
        val windowSizeMs = rateMetric.measurable.asInstanceOf[Rate].windowSize(rateMetric.config, timeMs)
        val throttleTimeMs = ((e.value - e.bound) / e.bound * windowSizeMs).toInt
        debug(s"Throttling $metricTags for ${throttleTimeMs}ms: byte rate ${e.value} is over ${e.bound}")
        throttleTimeMs
    }
    throttleSensor(metricTags).record(throttleTimeMs, timeMs)
    throttleTimeMs
  }

  def hasQuotaLimit(metricTags: util.Map[String, String]): Boolean = quotaCallback.quotaLimit(clientQuotaType, metricTags) != null

  def clientRateMetricName(metricTags: Map[String, String]): MetricName =
    metrics.metricName("byte-rate", quotaType.toString, "Tracking byte-rate per entity", metricTags.asJava)

  def throttleMetricName(metricTags: Map[String, String]): MetricName =
    metrics.metricName("throttle-time", quotaType.toString, "Tracking average throttle-time per entity", metricTags.asJava)

  def getBrokerQuotaLimit(): Double = brokerQuotaLimit

  /**
   * Drops the sensors of an entity that is no longer active.
   */
  val resetQuotaCallback: Map[String, String] => Unit = metricTags => {
    metrics.removeSensor(rateSensorName(metricTags))
    metrics.removeSensor(throttleSensorName(metricTags))
  }

  private def rateSensorName(metricTags: Map[String, String]) = s"$quotaType-$metricTags"

  private def throttleSensorName(metricTags: Map[String, String]) = s"${quotaType}ThrottleTime-$metricTags"

  private def rateSensor(metricTags: Map[String, String]): Sensor = {
    lazy val limit = Option(quotaCallback.quotaLimit(clientQuotaType, metricTags.asJava))
    getOrCreateSensor(rateSensorName(metricTags), limit.map(l => new MetricConfig().quota(Quota.upperBound(l))).getOrElse(metricConfig),
      clientRateMetricName(metricTags), new Rate)
  }

  private def throttleSensor(metricTags: Map[String, String]): Sensor =
    getOrCreateSensor(throttleSensorName(metricTags), metricConfig, throttleMetricName(metricTags), new Avg)

  private def getOrCreateSensor(name: String, config: => MetricConfig, metricName: => MetricName, stat: => MeasurableStat): Sensor =
    synchronized {
      Option(metrics.getSensor(name)).getOrElse {
        val sensor = metrics.sensor(name, config, inactiveSensorExpirationSeconds)
        sensor.add(metricName, stat)
        sensor
      }
    }
}
