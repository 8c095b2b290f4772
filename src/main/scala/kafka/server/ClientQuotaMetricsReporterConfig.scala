package kafka.server

class ClientQuotaMetricsReporterConfig(config: KafkaConfig) {
  val consumptionReportingIntervalMs: Long = config.quotaConsumptionReportingIntervalMs
  val elasticCkuEnabled: Boolean = config.elasticCkuEnable
  // A positive usage is reported as at least this much.
  val minReportedUsage: Double = config.minReportedUsage
}
