/*
 * Tests ClientQuotaMetricsReporter: what its usage callback sends as a quota consumption report,
 * and the broker load it computes on a schedule. The clock is hand-driven and moves only when the
 * test changes now, so the quota windows and inactivity depend only on the test's steps. Each test
 * records bytes through ClientQuotaManagers and then runs the reporter. It then reads either the
 * single report captured in sent or the value of BrokerLoad.
 */
package kafka.server

import java.util
import java.util.function.Supplier

import io.confluent.kafka.multitenant.{MultiTenantPrincipal, TenantMetadata}
import kafka.metrics.BrokerLoad
import org.apache.kafka.common.message.ReportQuotaConsumptionRequestData
import org.apache.kafka.common.metrics.{Measurable, Metrics}
import org.apache.kafka.common.security.auth.KafkaPrincipal
import org.apache.kafka.common.utils.Time
import org.apache.kafka.server.quota.ClientQuotaType
import org.apache.kafka.server.util.KafkaScheduler
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ClientQuotaMetricsReporterTest {
  /**
   * Volatile because in the broker load test, scheduler threads read the clock while the test
   * thread moves it.
   */
  @volatile private var now = 0L
  private val time: Time = new Time {
    def milliseconds: Long = now
    // Derived from now, so the millisecond and nanosecond views of the clock always agree.
    def nanoseconds: Long = now * 1000000
    def sleep(ms: Long): Unit = now += ms
    // Returns at once instead of waiting.
    def waitObject(o: Object, c: Supplier[java.lang.Boolean], ms: Long): Unit = ()
  }
  private val metrics = new Metrics(time)
  private val tenants = new ActiveTenantsManager(time, 1000)
  /**
   * The reporting thread's send function only appends here, so no network is involved.
   */
  private val sent = new util.ArrayList[ReportQuotaConsumptionRequestData]()
  private val a = new KafkaPrincipal("User", "a")

  private def config(props: (String, String)*) = new KafkaConfig(props.toMap.asJava)

  // The managers QuotaFactory builds for the config, and a reporter over them whose reports land in sent.
  private def setUp(props: (String, String)*): (QuotaFactory.QuotaManagers, ClientQuotaMetricsReporter) = {
    val cfg = config(props: _*)
    val quotas = QuotaFactory.instantiate(cfg, metrics, Some(tenants))
    val thread = new DynamicQuotaReportingRequestThread(new KafkaScheduler(1), r => sent.add(r))
    (quotas, new ClientQuotaMetricsReporter(new ClientQuotaMetricsReporterConfig(cfg), metrics, quotas.fetch,
      quotas.produce, Some(tenants), Some(thread), None))
  }

  // The one report sent: usage and throttle time by entity and quota type.
  private def report() = {
    // Exactly one report must exist; get(0) below relies on it.
    assertEquals(1, sent.size)
    // Each entry is keyed by its entity tags and the quota type of its first consumption only;
    // later consumptions in an entry are not read.
    sent.get(0).entries.asScala.map { e =>
      val c = e.consumptions.get(0)
      (e.entity.asScala.map(d => d.entityType -> d.entityName).toMap, c.quotaType) -> (c.usage, c.throttledTimeMs)
    }.toMap
  }

  @Test
  def testUsageOfLimitedEntitiesIsReported(): Unit = {
    val (quotas, reporter) = setUp("quota.consumption.reporting.enable" -> "true", "quota.producer.default" -> "10",
      "quota.consumer.default" -> "10", "quota.min.reported.usage" -> "1")
    // 3000 bytes over the 30 s window is 100 B/s, 600 is 20 B/s: both over 10 B/s. 3 bytes is 0.1 B/s.
    val produceThrottle = quotas.produce.recordAndGetThrottleTimeMs(a, "c", 3000, now)
    val fetchThrottle = quotas.fetch.recordAndGetThrottleTimeMs(a, "c", 600, now)
    // Client d's 3 bytes give 0.1 B/s, well under the 10 B/s default, so it gets no throttle.
    assertEquals(0, quotas.produce.recordAndGetThrottleTimeMs(a, "d", 3, now))
    assertTrue(produceThrottle > 0 && fetchThrottle > 0)
    // Called directly rather than on a schedule, so exactly one report results.
    reporter.quotaUsageReportingCallback()

    val c = Map("user" -> "a", "client-id" -> "c")
    // The 0.1 B/s of client d is raised to the 1 B/s floor. A negative usage can't arise: byte counts are not negative.
    assertEquals(Map((c, "PRODUCE") -> (100.0, produceThrottle.toDouble), (c, "FETCH") -> (20.0, fetchThrottle.toDouble),
      (Map("user" -> "a", "client-id" -> "d"), "PRODUCE") -> (1.0, 0.0)), report())
  }

  @Test
  def testTenantGetsElasticCkuMetricsAndNoLimitNoEntry(): Unit = {
    // Consumption reporting is off, and no quota is configured.
    val (quotas, reporter) = setUp("quota.elastic.cku.enable" -> "true")
    val tenant = Map("tenant" -> "t1")
    // A tenant principal of t1; with no quota configured, these 3000 bytes produce no report
    // entry.
    quotas.produce.recordAndGetThrottleTimeMs(new MultiTenantPrincipal("u", TenantMetadata("t1", false)), "c", 3000, now)
    // Registers a metric under each of the reporter's three tenant metric names, valued 1, 2 and 3
    // by position, so each expected entry shows which name fed it.
    Seq(reporter.connectionAttemptMetricName _, reporter.aggregateRequestRateMetricName _, reporter.connectionCountMetricName _)
      .zipWithIndex.foreach { case (name, i) => metrics.addMetric(name(tenant), ((_, _) => i + 1.0): Measurable) }
    reporter.quotaUsageReportingCallback()

    assertEquals(Map((tenant, "listener-tenant-connection-accept-rate") -> (1.0, 0.0), (tenant, "aggregate-request-rate") -> (2.0, 0.0),
      (tenant, "authenticated-unthrottled-connection-count") -> (3.0, 0.0)), report())
  }

  @Test
  def testNothingIsReportedWhenBothSwitchesAreOff(): Unit = {
    // A producer quota exists, but neither reporting switch is set, so the callback sends nothing.
    val (quotas, reporter) = setUp("quota.producer.default" -> "10")
    quotas.produce.recordAndGetThrottleTimeMs(a, "c", 3000, now)
    reporter.quotaUsageReportingCallback()
    assertTrue(sent.isEmpty)
  }

  @Test
  def testBrokerLoadOfTopLevelEntities(): Unit = {
    // The broker producer limit is 100 B/s, and the per-client default of 1000 is high enough that
    // no client is throttled. The 10 ms interval makes scheduled runs frequent.
    val props = Seq("quota.broker.producer.limit" -> "100", "quota.producer.default" -> "1000",
      "quota.consumption.reporting.interval.ms" -> "10")
    // Same settings as props, plus broker load reporting switched on.
    val on = config(props :+ ("quota.broker.load.reporting.enable" -> "true"): _*)
    // Client "child" counts towards a parent's quota, so it is not top-level.
    val callback = new DefaultQuotaCallback(on) {
      override def parentQuotaMetricTags(t: ClientQuotaType, tags: util.Map[String, String]): util.Map[String, String] =
        // An empty map marks a client as top-level; child gets parent tags, so its bytes stay out
        // of the broker load.
        if (tags.get("client-id") == "child") Map("tenant" -> "p").asJava else util.Collections.emptyMap()
    }
    val produce = new ClientQuotaManager(metrics, QuotaType.Produce, callback, Some(tenants), on.brokerProducerByteRateLimit)
    val fetch = new ClientQuotaManager(metrics, QuotaType.Fetch, callback, Some(tenants), on.brokerConsumerByteRateLimit)
    // Over the 30 s window, c is 100 B/s, d is 50 B/s and child is 200 B/s; only c and d count.
    Seq("c" -> 3000, "d" -> 1500, "child" -> 6000).foreach { case (c, b) => produce.recordAndGetThrottleTimeMs(a, c, b, now) }
    fetch.recordAndGetThrottleTimeMs(a, "c", 10, now)
    val scheduler = new KafkaScheduler(1)
    scheduler.startup()
    val load = new BrokerLoad(scheduler, metrics)
    // The load is expected to stay 0 after this factory, built without the load switch, and to
    // rise only once a factory is built from on below.
    QuotaFactory.instantiate(config(props: _*), metrics, None)
    // init is used here instead of calling the callback by hand; at a 10 ms interval, it runs many
    // times during the 100 ms sleep.
    new ClientQuotaMetricsReporter(new ClientQuotaMetricsReporterConfig(on), metrics, fetch, produce, Some(tenants), None, Some(load)).init()
    Thread.sleep(100)
    assertEquals(0.0, load.brokerLoad)

    QuotaFactory.instantiate(on, metrics, None)
    // (100 + 50) B/s of the top-level clients against the 100 B/s limit; fetch has no broker limit.
    waitFor(load.brokerLoad > 0)
    assertEquals(1.5, load.brokerLoad, 1e-9)

    // Once inactive, an entity's sensors are dropped by both managers.
    val c = Map("user" -> "a", "client-id" -> "c")
    // Two seconds pass on the fake clock with no new traffic, making c inactive for the next
    // scheduled run.
    now += 2000
    waitFor(!metrics.metrics.containsKey(produce.clientRateMetricName(c)) && !metrics.metrics.containsKey(fetch.clientRateMetricName(c)))
    // Stops the scheduler's threads so they do not keep running after the test.
    scheduler.shutdown()
  }

  /**
   * Polls every 5 ms for up to 5 s of real time, then asserts once more, so a timeout fails on the
   * condition's final value.
   */
  private def waitFor(condition: => Boolean): Unit = {
    val end = System.currentTimeMillis + 5000
    while (!condition && System.currentTimeMillis < end) Thread.sleep(5)
    assertTrue(condition)
  }
}
