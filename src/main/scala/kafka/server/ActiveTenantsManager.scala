package kafka.server

import java.util.concurrent.ConcurrentHashMap

import org.apache.kafka.common.utils.Time

import scala.jdk.CollectionConverters._

/**
 * The entities, by their quota metric tags, that produced or fetched within the last activeWindowMs.
 */
class ActiveTenantsManager(time: Time, activeWindowMs: Long) {
  // Keyed by the entity and the reset callback of the quota manager that saw it, so that each manager's sensors of an
  // inactive entity are dropped, not only those of the manager that asks first.
  private val lastSeenMs = new ConcurrentHashMap[(Map[String, String], Map[String, String] => Unit), Long]()

  def trackActiveTenant(metricTags: Map[String, String], resetQuotaCallback: Map[String, String] => Unit): Unit =
    lastSeenMs.put((metricTags, resetQuotaCallback), time.milliseconds)

  def getActiveTenants(): Seq[Map[String, String]] = {
    val now = time.milliseconds
    lastSeenMs.asScala.collect { case ((metricTags, _), seenMs) if now - seenMs <= activeWindowMs => metricTags }.toSeq.distinct
  }

  /**
   * Forgets the entities that the quota manager with this resetQuotaCallback no longer sees, handing each to the
   * callback, and returns the active ones.
   */
  def getActiveTenants(resetQuotaCallback: Map[String, String] => Unit): Seq[Map[String, String]] = {
    val now = time.milliseconds
    lastSeenMs.asScala.foreach { case (key @ (metricTags, callback), seenMs) =>
      if (callback == resetQuotaCallback && now - seenMs > activeWindowMs && lastSeenMs.remove(key, seenMs))
        resetQuotaCallback(metricTags)
    }
    getActiveTenants()
  }
}
