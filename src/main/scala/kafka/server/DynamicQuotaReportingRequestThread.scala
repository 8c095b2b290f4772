package kafka.server

import java.util.concurrent.ConcurrentLinkedQueue

import kafka.utils.Logging
import org.apache.kafka.common.message.ReportQuotaConsumptionRequestData
import org.apache.kafka.server.util.KafkaScheduler

/**
 * Sends the quota consumption that the reporter queues to the quota service, through the sender it is given, one
 * report each time it is woken up.
 */
class DynamicQuotaReportingRequestThread(scheduler: KafkaScheduler,
                                         sender: ReportQuotaConsumptionRequestData => Unit) extends Logging {
  private val entries = new ConcurrentLinkedQueue[ReportQuotaConsumptionRequestData.EntryData]()

  def schedule(name: String, callback: () => Unit, period: Long): Unit =
    scheduler.schedule(name, () => callback(), period, period)

  def addEntryForNode(entry: ReportQuotaConsumptionRequestData.EntryData): Unit = entries.add(entry)

  /**
   * Sends the entries queued so far as one report; nothing is sent when none are queued.
   */
  def wakeup(): Unit = {
    val report = new ReportQuotaConsumptionRequestData()
    Iterator.continually(entries.poll()).takeWhile(_ != null).foreach(report.entries().add)
    if (!report.entries().isEmpty) {
      debug(s"Sending quota consumption report with ${report.entries().size} entries")
      sender(report)
    }
  }
}
