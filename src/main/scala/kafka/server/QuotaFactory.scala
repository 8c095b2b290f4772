/*
 * Builds the produce and fetch quota managers, which share one quota callback and differ in quota
 * type and broker-wide byte limit. It also copies the config's two reporting flags into global
 * volatile fields.
 */
package kafka.server

import org.apache.kafka.common.metrics.Metrics

object QuotaFactory {
  case class QuotaManagers(produce: ClientQuotaManager, fetch: ClientQuotaManager)

  // Whether the quota consumption of the active entities, and the broker load, are reported. Set from the config.
  @volatile var quotaConsumptionReportingEnabled: Boolean = false
  @volatile var brokerLoadConsumptionReportingEnabled: Boolean = false

  def instantiate(config: KafkaConfig, metrics: Metrics, activeTenantsManager: Option[ActiveTenantsManager]): QuotaManagers = {
    // These fields are overwritten on every call, so the most recently instantiated config decides
    // them for all readers.
    quotaConsumptionReportingEnabled = config.quotaConsumptionReportingEnable
    brokerLoadConsumptionReportingEnabled = config.brokerLoadReportingEnable
    val quotaCallback = new DefaultQuotaCallback(config)
    QuotaManagers(
      new ClientQuotaManager(metrics, QuotaType.Produce, quotaCallback, activeTenantsManager, config.brokerProducerByteRateLimit),
      new ClientQuotaManager(metrics, QuotaType.Fetch, quotaCallback, activeTenantsManager, config.brokerConsumerByteRateLimit))
  }
}
