package org.apache.kafka.common.message

import java.util

/**
 * A broker's report of the quota consumption of its active entities, sent to the quota service.
 */
class ReportQuotaConsumptionRequestData {
  private var _entries: util.List[ReportQuotaConsumptionRequestData.EntryData] = new util.ArrayList()

  def entries(): util.List[ReportQuotaConsumptionRequestData.EntryData] = _entries
  def setEntries(entries: util.List[ReportQuotaConsumptionRequestData.EntryData]): ReportQuotaConsumptionRequestData = { _entries = entries; this }

  override def toString: String = s"ReportQuotaConsumptionRequestData(entries=${_entries})"
}

object ReportQuotaConsumptionRequestData {
  /** One entity and what it consumed. */
  class EntryData {
    private val _entity = new util.ArrayList[EntityData]()
    private val _consumptions = new util.ArrayList[ConsumptionData]()

    def entity(): util.List[EntityData] = _entity
    def consumptions(): util.List[ConsumptionData] = _consumptions

    override def toString: String = s"EntryData(entity=${_entity}, consumptions=${_consumptions})"
  }

  /** One part of an entity's name, such as its tenant or its client id. */
  class EntityData {
    private var _entityType: String = ""
    private var _entityName: String = ""

    def entityType(): String = _entityType
    def setEntityType(entityType: String): EntityData = { _entityType = entityType; this }
    def entityName(): String = _entityName
    def setEntityName(entityName: String): EntityData = { _entityName = entityName; this }

    override def toString: String = s"${_entityType}=${_entityName}"
  }

  /** The usage of one quota type, and how long the entity was throttled for it. */
  class ConsumptionData {
    private var _quotaType: String = ""
    private var _usage: Double = 0.0
    private var _throttledTimeMs: Double = 0.0

    def quotaType(): String = _quotaType
    def setQuotaType(quotaType: String): ConsumptionData = { _quotaType = quotaType; this }
    def usage(): Double = _usage
    def setUsage(usage: Double): ConsumptionData = { _usage = usage; this }
    def throttledTimeMs(): Double = _throttledTimeMs
    def setThrottledTimeMs(throttledTimeMs: Double): ConsumptionData = { _throttledTimeMs = throttledTimeMs; this }

    override def toString: String = s"ConsumptionData(quotaType=${_quotaType}, usage=${_usage}, throttledTimeMs=${_throttledTimeMs})"
  }
}
