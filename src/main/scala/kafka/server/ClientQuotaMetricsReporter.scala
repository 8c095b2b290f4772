/*
 * Samples per-tenant rate and throttle metrics from the shared Metrics registry on a timer and
 * turns them into quota consumption report entries, and also sums produce and fetch throughput
 * into a broker load figure. init registers two callbacks, one on the reporting thread and one on
 * the broker load object, and both run every consumptionReportingIntervalMs. The usage callback
 * queues one entry per tenant and quota manager, adds extra connection and request entries for
 * single-tenant tags when elastic CKU is on, and wakes the thread once at the end. The broker load
 * callback only reads metrics and pushes one total per quota type.
 */
package kafka.server

import kafka.metrics.BrokerLoad
import kafka.utils.Logging
import org.apache.kafka.common.MetricName
import org.apache.kafka.common.message.ReportQuotaConsumptionRequestData
import org.apache.kafka.common.metrics.{KafkaMetric, Metrics}

import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.math.max

class ClientQuotaMetricsReporter(config: ClientQuotaMetricsReporterConfig,
                                 metrics: Metrics,
                                 fetchQuotaManager: ClientQuotaManager,
                                 produceQuotaManager: ClientQuotaManager,
                                 activeTenantsManager: Option[ActiveTenantsManager],
                                 dynamicQuotaReportingChannelManager: Option[DynamicQuotaReportingRequestThread],
                                 brokerLoad: Option[BrokerLoad]) extends Logging {

  // Schedule the periodic quota usage and broker load reporting
  def init(): Unit = {
    // Both schedules require an active tenants manager because the usage callback calls
    // activeTenantsManager.get, which would throw on None.
    if (activeTenantsManager.isDefined) {
      dynamicQuotaReportingChannelManager.foreach {
        thread =>
          thread.schedule("reporting-quota-usage", quotaUsageReportingCallback, config.consumptionReportingIntervalMs)
      }
    }

    if (activeTenantsManager.isDefined) {
      brokerLoad.foreach {
        load =>
          load.schedule("reporting-quota-usage-for-broker-load-metric", brokerLoadReportingCallback, period = config.consumptionReportingIntervalMs)
      }
    }
  }

  // During the callback, calculate the current usage of the active entities and generate the report for each quota manager.
  // Enqueue the entry for each quota type on the channel manager and finally wake it up.
  def quotaUsageReportingCallback(): Unit = {

    // Reporting stops only when both flags are off, so enabling elastic CKU alone still produces
    // the produce and fetch entries below.
    if (!QuotaFactory.quotaConsumptionReportingEnabled && !config.elasticCkuEnabled) {
      // Skip running the quota consumption reporting
      return
    }

    // If the usage is positive, then it should be at least the minReportedUsage. Any negative usage is reported as zero
    def adjustedUsage(usage: Double): Double = {
      // With minReportedUsage 1.0, a usage of 0.3 becomes 1.0 and 5.0 stays 5.0. A usage of -2
      // becomes 0, and NaN also becomes 0 because the comparison is false.
      if (usage > 0)
        max(config.minReportedUsage, usage)
      else
        0
    }

    // Each element is a tag map such as tenant -> t1, and it is checked against the produce
    // manager before the fetch manager.
    activeTenantsManager.get.getActiveTenants().foreach {
      metricTags: Map[String, String] => {

        val quotaEnforcedMetricsManagers = Array(produceQuotaManager, fetchQuotaManager)

        for (quotaManager: ClientQuotaManager <- quotaEnforcedMetricsManagers) {
          // Entities with no quota limit on this manager get no entry.
          if (quotaManager.hasQuotaLimit(metricTags.asJava)) {

            // The registry returns null until the rate sensor has been created, and such entities
            // are skipped for this round.
            val clientMetric: KafkaMetric = metrics.metrics().get(quotaManager.clientRateMetricName(metricTags))
            if (clientMetric != null) {

              val quotaType: String = QuotaType.toClientQuotaType(quotaManager.quotaType).toString
              debug(s"Reporting $quotaType metric for ${metricTags.toString}")

              // The entity list copies every tag pair of the active entity. Each entry holds
              // exactly one consumption.
              val entryData: ReportQuotaConsumptionRequestData.EntryData = new ReportQuotaConsumptionRequestData.EntryData()
              for (quotaEntity <- metricTags) {
                entryData.entity().add(new ReportQuotaConsumptionRequestData.EntityData()
                  .setEntityType(quotaEntity._1)
                  .setEntityName(quotaEntity._2))
              }
              // A missing throttle metric, or one that has recorded nothing (NaN), is reported as
              // 0 ms throttled.
              val throttlingMetric: KafkaMetric = metrics.metrics().get(quotaManager.throttleMetricName(metricTags))
              val throttledTimeMs = {
                if (throttlingMetric != null) {
                  val throttleTimeMs = throttlingMetric.metricValue().asInstanceOf[Double]
                  if (throttleTimeMs.isNaN) 0 else throttleTimeMs
                } else 0
              }

              val usage = clientMetric.metricValue().asInstanceOf[Double]
              entryData.consumptions().add(new ReportQuotaConsumptionRequestData.ConsumptionData()
                .setQuotaType(quotaType)
                .setUsage(adjustedUsage(usage))
                .setThrottledTimeMs(throttledTimeMs)
              )
              // Entries are only queued here; the thread sends them after the wakeup at the end.
              dynamicQuotaReportingChannelManager.foreach(_.addEntryForNode(entryData))
            }
          }
        }

        // additional metrics needed for Elastic CKU
        if (metricTags.size == 1 && metricTags.contains("tenant") && config.elasticCkuEnabled) {
          // get the other metrics we need the usage for
          val nonQuotaEnforcedMetricsToReport = mutable.Map[String, Map[String, String] => MetricName]()
          // Keys become the quotaType of each entry, and values build the MetricName from the
          // tenant tags.
          nonQuotaEnforcedMetricsToReport += ("listener-tenant-connection-accept-rate" -> connectionAttemptMetricName)
          nonQuotaEnforcedMetricsToReport += ("aggregate-request-rate"                 -> aggregateRequestRateMetricName)
          nonQuotaEnforcedMetricsToReport += ("authenticated-unthrottled-connection-count"   -> connectionCountMetricName)

          nonQuotaEnforcedMetricsToReport.foreach { mapEntry =>
            val metricToReport: KafkaMetric = metrics.metrics().get(mapEntry._2(metricTags))

            if (metricToReport != null) {
              debug(s"Reporting ${mapEntry._1} metric for ${metricTags.toString}")
              val entryData: ReportQuotaConsumptionRequestData.EntryData = new ReportQuotaConsumptionRequestData.EntryData()
              for (quotaEntity <- metricTags) {
                entryData.entity().add(new ReportQuotaConsumptionRequestData.EntityData()
                  .setEntityType(quotaEntity._1)
                  .setEntityName(quotaEntity._2))
              }

              // Unlike quota usage, this value is sent as read, with no minReportedUsage or zero
              // clamping.
              val metricUsage = metricToReport.metricValue().asInstanceOf[Double]
              entryData.consumptions().add(new ReportQuotaConsumptionRequestData.ConsumptionData()
                .setQuotaType(mapEntry._1)
                .setUsage(metricUsage)
              )
              dynamicQuotaReportingChannelManager.foreach(_.addEntryForNode(entryData))
            }
          }
        }
      }
    }
    // A single wakeup follows all tenants, even when nothing was queued.
    dynamicQuotaReportingChannelManager.foreach(_.wakeup())
  }

  // connection attempts are on a different metrics group so this code calls that out
  def connectionAttemptMetricName(metricTags: Map[String, String]): MetricName = {
      // The listener tag goes in first, so a tenant tag with the same key would replace it. For
      // example, tenant -> t1 becomes listener -> EXTERNAL, tenant -> t1.
      val tagsWithListener = mutable.Map[String, String]()
      tagsWithListener += "listener" -> "EXTERNAL"
      for ( quotaEntity <- metricTags) {
        tagsWithListener += quotaEntity._1 -> quotaEntity._2
      }

      metrics.metricName("listener-tenant-connection-accept-rate",
        "socket-server-metrics",
        "Tracking rate of accepting new connections (per second)",
        tagsWithListener.asJava)
  }

  def aggregateRequestRateMetricName(metricTags: Map[String, String]) : MetricName =
  {
    // Looks up the metric with the tenant tags unchanged, in the tenant-metrics group.
    metrics.metricName("aggregate-request-rate",
      "tenant-metrics",
      "Tracking total request rate (per second)",
      metricTags.asJava)
  }

  def connectionCountMetricName(metricTags: Map[String, String]): MetricName =
  {
    // Adds no listener tag, unlike the accept-rate lookup, even though both are in
    // socket-server-metrics.
    metrics.metricName("authenticated-unthrottled-connection-count",
      "socket-server-metrics",
      "Tracking number of active authenticated connections",
      metricTags.asJava)
  }

  // Aggregate total throughput of producers and consumers over the active entities and report it to the broker load.
  private def brokerLoadReportingCallback(): Unit = {
    // Gated by its own flag, independent of the quota usage and elastic CKU flags.
    if (!QuotaFactory.brokerLoadConsumptionReportingEnabled) {
      return
    }

    val quotaManagers = Array(produceQuotaManager, fetchQuotaManager)
    for (quotaManager <- quotaManagers) {
      // Active entities are grouped by the parent quota tags that the manager's callback returns
      // for them.
      val groupedQuotaEntities = activeTenantsManager.map { tenantsManager =>
        tenantsManager.getActiveTenants(quotaManager.resetQuotaCallback)
      }.getOrElse(mutable.Seq.empty)
        .groupBy(metricTags => quotaManager.quotaCallback.parentQuotaMetricTags(
          quotaManager.clientQuotaType, metricTags.asJava).asScala
          .toMap)

      // Reset for each manager, so produce and fetch totals are reported separately.
      var totalThroughput = 0.0
      // Only entities whose parent tags form an empty map are summed. Any entity grouped under a
      // non-empty parent is left out.
      groupedQuotaEntities.getOrElse(Map.empty, mutable.Seq.empty).foreach {
        metricTags =>
          if (quotaManager.hasQuotaLimit(metricTags.asJava)) {
            val clientMetric: KafkaMetric = metrics.metrics().get(quotaManager.clientRateMetricName(metricTags))

            if (clientMetric != null) {
              totalThroughput += clientMetric.metricValue().asInstanceOf[Double]
            }
          }
      }
      brokerLoad.foreach {
        load =>
          // Sent even when the total is 0.0, together with the manager's broker-wide quota limit.
          load.updateReportedUsage(quotaManager.clientQuotaType, totalThroughput, quotaManager.getBrokerQuotaLimit())
      }
    }
  }
}
