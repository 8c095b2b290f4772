package kafka.server

import java.util.concurrent.ConcurrentHashMap

import org.apache.kafka.common.utils.Time

import scala.jdk.CollectionConverters._

/**
 * The entities, by their quota metric tags, that produced or fetched within the last activeWindowMs.
 */
class ActiveTenantsManager(time: Time, activeWindowMs: Long) {
  private val lastSeenMs = new ConcurrentHashMap[Map[String, String], Long]()

  def trackActiveTenant(metricTags: Map[String, String]): Unit = lastSeenMs.put(metricTags, time.milliseconds)

  def getActiveTenants(): Seq[Map[String, String]] = {
    val now = time.milliseconds
    lastSeenMs.asScala.collect { case (metricTags, seenMs) if now - seenMs <= activeWindowMs => metricTags }.toSeq
  }

  /**
   * Forgets the entities that are no longer active, handing each to resetQuotaCallback, and returns the active ones.
   */
  def getActiveTenants(resetQuotaCallback: Map[String, String] => Unit): Seq[Map[String, String]] = {
    val now = time.milliseconds
    lastSeenMs.asScala.foreach { case (metricTags, seenMs) =>
      if (now - seenMs > activeWindowMs && lastSeenMs.remove(metricTags, seenMs)) resetQuotaCallback(metricTags)
    }
    getActiveTenants()
  }
}
