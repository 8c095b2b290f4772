/*
 * Tests K2ControllerApis against an in-memory K2Stack by serializing requests, passing them to its
 * handle methods and parsing the bytes it sends back. It covers create topics, incremental and
 * legacy alter configs, delete topics and create partitions. The checks are which requests are
 * refused before the controller is reached, how authorization and per-resource errors are
 * reported, and what ends up in K2's metadata store. FailingCreateHandler does a real create and
 * then reports a timeout, so a test can see the error for topics whose work was done. Deletes and
 * partition increases show fully in the store only after populate has run a metadata cache pass.
 */
package io.confluent.k2.kafka {

import org.apache.kafka.common.message.CreateTopicsRequestData.CreatableTopicCollection

// A controller whose create call does its work, then fails as a whole, as a timed-out call may.
class FailingCreateHandler extends K2ControllerHandler(new K2Cluster) {
  /**
   * Runs the real create first, blocking with a zero wait for its result, then hands that result
   * and a TimeoutException to K2Future.failed.
   */
  override def createTopics(topics: CreatableTopicCollection, describe: java.util.Set[String], only: Boolean) =
    K2Future.failed(super.createTopics(topics, describe, only).block(java.time.Duration.ZERO),
      new org.apache.kafka.common.errors.TimeoutException("K2 did not answer"))
}
}

package kafka.server {

import java.util

import io.confluent.k2.kafka.{FailingCreateHandler, K2ControllerHandler, K2MetadataStore, K2Stack}
import io.confluent.kafka.multitenant.{MultiTenantPrincipal, TenantMetadata}
import kafka.network.RequestChannel
import kafka.server.metadata.K2MetadataCache
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.config.ConfigResource.Type.{BROKER, TOPIC}
import org.apache.kafka.common.errors.{InvalidRequestException, TopicDeletionDisabledException}
import org.apache.kafka.common.message.CreateTopicsRequestData._
import org.apache.kafka.common.message.{AlterConfigsRequestData => L, IncrementalAlterConfigsRequestData => I, _}
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.network.{ClientInformation, ListenerName}
import org.apache.kafka.common.protocol.Errors._
import org.apache.kafka.common.protocol.types.RawTaggedField
import org.apache.kafka.common.requests._
import org.apache.kafka.common.security.auth.{KafkaPrincipal, SecurityProtocol}
import org.apache.kafka.common.utils.Time
import org.apache.kafka.server.authorizer.{Action, Authorizer}
import org.apache.kafka.server.authorizer.AuthorizationResult.{ALLOWED, DENIED}
import org.apache.kafka.server.util.KafkaScheduler
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class K2ControllerApisTest {
  /**
   * A fresh in-memory stack per test, since JUnit builds a new instance for each test.
   */
  private val stack = new K2Stack(util.List.of(0))
  /**
   * The cluster metadata topic, whose name create must refuse.
   */
  private val meta = "__cluster_metadata"
  // Allows actions on the topic "ok", and on the cluster to the principal "admin".
  private val authorizer = java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Authorizer]), (_, _, args) =>
    args(1).asInstanceOf[util.List[Action]].asScala.map(_.resourcePattern.name).map(name => if (name == "ok" ||
      name == "kafka-cluster" && args(0).asInstanceOf[RequestContext].principal.getName == "admin")
      ALLOWED else DENIED).asJava).asInstanceOf[Authorizer]

  /**
   * Defaults are the stack's controller handler, no authorizer and deletion enabled. Topics asking
   * for -1 partitions get num.partitions, 3. The last argument runs each task at once on the
   * calling thread, so responses are sent before a handle call returns.
   */
  private def apis(handler: K2ControllerHandler = stack.k2ControllerHandler(), auth: Option[Authorizer] = None,
                   deleteEnable: String = "true") = {
    val config = new KafkaConfig(util.Map.of("num.partitions", "3", "delete.topic.enable", deleteEnable))
    new K2ControllerApis(new RequestChannel, 0, config, auth, QuotaFactory.instantiate(config, new Metrics, None),
      Time.SYSTEM, handler, _.run())
  }

  // Hands the request to the handler as a connection would; parses the response sent back.
  private def call[R <: AbstractResponse](handle: RequestChannel.Request => Unit, request: AbstractRequest,
                                          principal: KafkaPrincipal = KafkaPrincipal.ANONYMOUS): R = {
    // Correlation id 1; the same header is used again to parse the response.
    val header = new RequestHeader(request.apiKey, request.version, "client", 1)
    val context = new RequestContext(header, "c", java.net.InetAddress.getLoopbackAddress, principal,
      ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT), SecurityProtocol.PLAINTEXT, ClientInformation.EMPTY, false)
    // The request's send callback stores the response bytes here. They are read right after handle
    // returns, so they rely on the response being sent synchronously.
    var sent: java.nio.ByteBuffer = null
    handle(new RequestChannel.Request(context, request.serialize(), sent = _))
    AbstractResponse.parseResponse(sent, header).asInstanceOf[R]
  }

  private def topic(name: String, rf: Int = -1, assigned: Boolean = false, configs: Map[String, String] = Map()) = {
    // A partition count of -1 leaves it to the broker's default, and a replication factor of -1
    // likewise. assigned adds a single manual assignment to broker 0.
    val t = new CreatableTopic().setName(name).setNumPartitions(-1).setReplicationFactor(rf.toShort)
    if (assigned) t.assignments.add(new CreatableReplicaAssignment().setBrokerIds(util.List.of(0)))
    configs.foreach { case (k, v) => t.configs.add(new CreatableTopicConfig().setName(k).setValue(v)) }
    t
  }

  // The (error, message, partition count) of each topic in the response.
  private def create(a: K2ControllerApis, topics: Seq[CreatableTopic], validateOnly: Boolean = false,
                     principal: KafkaPrincipal = KafkaPrincipal.ANONYMOUS) = {
    // The result is keyed by name, so duplicate names in a request yield a single entry.
    val data = new CreateTopicsRequestData().setValidateOnly(validateOnly)
    topics.foreach(data.topics.add)
    call[CreateTopicsResponse](a.handleCreateTopicsRequest, new CreateTopicsRequest.Builder(data).build(), principal)
      .data.topics.asScala.map(r => r.name -> (forCode(r.errorCode), r.errorMessage, r.numPartitions)).toMap
  }

  /**
   * Reads K2's store directly, with a zero wait, keyed by topic name.
   */
  private def stored = stack.topicMetadata().listTopics(K2MetadataStore.Filter.NONE).block(java.time.Duration.ZERO)
    .asScala.map(t => t.name -> t).toMap

  private def populate(): Unit =
    // Runs one populate pass directly; the scheduler passed in is not started.
    new K2MetadataCachePopulator(new KafkaScheduler(1), stack, new K2MetadataCache, 10000, Time.SYSTEM, None).doPopulateMetadataCache()

  // Calls sending the resources as IncrementalAlterConfigs and as legacy AlterConfigs (which has no operations).
  private def alterBoth(a: K2ControllerApis, resources: Seq[(String, Seq[(String, String, Int)])],
                        kind: Byte = TOPIC.id) = {
    // Both requests are built from the same resources; each config's op goes only into the
    // incremental one.
    val (i, l) = (new I, new L)
    resources.foreach { case (name, configs) =>
      val ir = new I.AlterConfigsResource().setResourceName(name).setResourceType(kind)
      val lr = new L.AlterConfigsResource().setResourceName(name).setResourceType(kind)
      configs.foreach { case (k, v, op) =>
        ir.configs.add(new I.AlterableConfig().setName(k).setValue(v).setConfigOperation(op.toByte))
        lr.configs.add(new L.AlterableConfig().setName(k).setValue(v))
      }
      i.resources.add(ir)
      l.resources.add(lr)
    }
    // Returns the two calls unrun, so a test can check the store between them or run just one.
    Seq(() => call[IncrementalAlterConfigsResponse](a.handleIncrementalAlterConfigsRequest, new IncrementalAlterConfigsRequest
      .Builder(i).build()).data.responses.asScala.map(r => (r.resourceName, forCode(r.errorCode), r.errorMessage)),
      () => call[AlterConfigsResponse](a.handleLegacyAlterConfigsRequest, new AlterConfigsRequest(l, 2.toShort))
        .data.responses.asScala.map(r => (r.resourceName, forCode(r.errorCode), r.errorMessage)))
  }

  @Test
  def testRefusedRequestsSkipController(): Unit = {
    // There is no controller handler, so every refusal here must happen before any controller
    // call; deletion is off. Empty alter requests, and one naming a broker resource, are refused
    // as invalid in both forms.
    val a = apis(handler = null, deleteEnable = "false")
    val mirror = topic("m", assigned = true)
    // The link name tag turns this copy of m into a mirror topic.
    mirror.unknownTaggedFields.add(new RawTaggedField(LinkNameTag, Array[Byte](5) ++ "link".getBytes)) // compact string: length + 1, bytes
    // The expected messages show the order of checks. The reserved name and the mirror tag win
    // over duplication, duplication (d) wins over a manual assignment, and an assignment (a) wins
    // over an unsupported replication factor.
    assertEquals(Map(meta -> s"Cannot create a topic with name $meta.", "m" -> "Mirror topics are not supported.",
      "d" -> "Found multiple entries for this topic.", "a" -> "Manual partition assignments are not supported.",
      "r" -> "Explicit replication factors that do not match the default value of 1 are not supported.")
      .map { case (n, m) => n -> (INVALID_REQUEST, m, -1) }, create(a, Seq(topic(meta), topic(meta), mirror, topic("m"),
      topic("d", assigned = true), topic("d"), topic("a", rf = 3, assigned = true), topic("r", rf = 3))))

    (alterBoth(a, Seq()) ++ alterBoth(a, Seq("b" -> Seq()), BROKER.id)).foreach(alter =>
      assertThrows(classOf[InvalidRequestException], () => alter()))
    val delete = new DeleteTopicsRequest.Builder(new DeleteTopicsRequestData().setTopicNames(util.List.of("t")))
    // The same delete is refused as invalid at version 2, and reaches the delete.topic.enable
    // check only at version 3.
    assertThrows(classOf[InvalidRequestException], () => call(a.handleDeleteTopicsRequest, delete.build(2.toShort)))
    assertThrows(classOf[TopicDeletionDisabledException], () => call(a.handleDeleteTopicsRequest, delete.build(3.toShort)))
  }

  @Test
  def testCreateTopicsStoresNewTopics(): Unit = {
    val a = apis()
    val configs = Map("c" -> "1")
    // t succeeds, then a second t fails as existing. v is only validated. h's manual assignment is
    // accepted for this tenant principal, though the anonymous principal is refused one.
    assertEquals(Seq(NONE, NONE, TOPIC_ALREADY_EXISTS, NONE), Seq(create(a, Seq(topic("t", configs = configs))),
      create(a, Seq(topic("h", assigned = true, configs = configs)), principal = new MultiTenantPrincipal("hc", TenantMetadata("hc", true))),
      create(a, Seq(topic("t"))), create(a, Seq(topic("v")), validateOnly = true)).map(_.head._2._1))
    // v is absent because validateOnly stores nothing. h keeps none of its configs, and both
    // stored topics get the 3 default partitions.
    assertEquals(Map("t" -> (3, configs), "h" -> (3, Map())), stored.map { case (n, s) => n -> (s.partitions, s.configs) })
  }

  @Test
  def testCreateTopicsAuthorizationAndCallFailure(): Unit = {
    val a = apis(auth = Some(authorizer))
    // For the anonymous principal, only the topic ok passes the check.
    assertEquals(Map("ok" -> NONE, "no" -> TOPIC_AUTHORIZATION_FAILED), create(a, Seq(topic("ok"), topic("no"))).map(r => r._1 -> r._2._1))
    // The admin principal is allowed on the cluster resource, which is enough to create no.
    assertEquals(NONE, create(a, Seq(topic("no")), principal = new KafkaPrincipal("User", "admin"))("no")._1)
    // f is created, then reported as REQUEST_TIMED_OUT with the exception's message and its 3
    // partitions. The metadata topic is refused before the call, so it keeps -1.
    assertEquals(Map("f" -> (REQUEST_TIMED_OUT, "K2 did not answer", 3), meta -> (INVALID_REQUEST,
      s"Cannot create a topic with name $meta.", -1)), create(apis(new FailingCreateHandler), Seq(topic("f"), topic(meta))))
  }

  @Test
  def testAlterConfigsChecksInOrderThenChanges(): Unit = {
    val a = apis(auth = Some(authorizer))
    // ok starts with d=1, and with both l and s holding the list p,q.
    create(a, Seq(topic("ok", configs = Map("d" -> "1", "l" -> "p,q", "s" -> "p,q"))))
    // Each of the two dup resources gets its own refused entry.
    val dup = ("dup", INVALID_REQUEST, "Each resource must appear at most once.")
    val nullValue = "Null value not supported for config update."
    val refused = Seq(("e", INVALID_REQUEST, "Empty or null value not supported for config key."),
      ("k", INVALID_REQUEST, "Error due to duplicate config keys."), ("n", INVALID_REQUEST, nullValue),
      ("x", TOPIC_AUTHORIZATION_FAILED, "Authorization failed."), dup, dup)
    // Ops are 0 set, 1 delete, 2 append and 3 subtract, so ok ends with v=1, d removed, l = p,q,r
    // and s = q. e has an empty key, k repeats x, n sets a null value, and x fails authorization.
    val Seq(incremental, legacy) = alterBoth(a, Seq("e" -> Seq(("", "1", 0), ("", null, 0)), "k" -> Seq(("x", null, 0), ("x", null, 0)),
      "n" -> Seq(("x", null, 0)), "x" -> Seq(("v", "1", 0)), "dup" -> Seq(), "dup" -> Seq(),
      "ok" -> Seq(("v", "1", 0), ("d", null, 1), ("l", "q,r", 2), ("s", "p", 3))))
    // Incremental results keep the request's order, with the message NONE on success.
    assertEquals(refused :+ (("ok", NONE, "NONE")), incremental())
    assertEquals(Map("v" -> "1", "l" -> "p,q,r", "s" -> "q"), stored("ok").configs)
    // Legacy has no ops, so the null value meant as d's delete is refused as a null value.
    assertEquals(refused :+ (("ok", INVALID_REQUEST, nullValue)), legacy())
    // Runs only the legacy call; it leaves ok with just b, dropping v, l and s.
    alterBoth(a, Seq("ok" -> Seq(("b", "2", 0))))(1)()
    assertEquals(Map("b" -> "2"), stored("ok").configs)
  }

  @Test
  def testDeleteTopicsMarksValidTopicsDeleting(): Unit = {
    val a = apis()
    create(a, Seq("a", "b", "c", "d", "e").map(topic(_)))
    populate()
    val id = stored.map { case (n, t) => n -> t.id }
    val (zero, unknown) = (Uuid.ZERO_UUID, Uuid.randomUuid)
    // a by name and b by id succeed. c named twice, d given twice by id, and e given once by name
    // and once by its id are duplicates. x is a name with a's id, and one entry has neither name
    // nor id. Unknown names and ids get their own errors. The results are compared as a set, so
    // repeated entries count once.
    val data = new DeleteTopicsRequestData().setTopics(Seq[(String, Uuid)](("a", zero), (null, id("b")), ("c", zero), ("c", zero),
      (null, id("d")), (null, id("d")), ("x", id("a")), (null, zero), ("e", zero), (null, id("e")), ("zz", zero), (null, unknown))
      .map { case (n, i) => new DeleteTopicsRequestData.DeleteTopicState().setName(n).setTopicId(i) }.asJava)
    assertEquals(Set(("a", id("a"), NONE), ("b", id("b"), NONE), ("c", zero, INVALID_REQUEST), (null, id("d"), INVALID_REQUEST),
      ("x", id("a"), INVALID_REQUEST), (null, zero, INVALID_REQUEST), ("e", id("e"), INVALID_REQUEST),
      ("zz", zero, UNKNOWN_TOPIC_OR_PARTITION), (null, unknown, UNKNOWN_TOPIC_ID)),
      call[DeleteTopicsResponse](a.handleDeleteTopicsRequest, new DeleteTopicsRequest.Builder(data).build())
        .data.responses.asScala.map(r => (r.name, r.topicId, forCode(r.errorCode))).toSet)
    // Only a and b were accepted; after a populate pass, they are gone from the store and the
    // refused c, d and e remain.
    populate()
    assertEquals(Set("c", "d", "e"), stored.keySet)
  }

  @Test
  def testCreatePartitionsRecordsIncrease(): Unit = {
    val a = apis()
    create(a, Seq("p", "q", "dup", "as").map(topic(_)))
    val data = new CreatePartitionsRequestData()
    // q asks for 3 while it already has 3, and the others ask for 4. as carries an assignment, dup
    // is listed twice, and zz does not exist.
    Seq("p", "q", "dup", "dup", "as", "zz").foreach(n => data.topics.add(new CreatePartitionsRequestData.CreatePartitionsTopic()
      .setName(n).setCount(if (n == "q") 3 else 4).setAssignments(
        if (n == "as") util.List.of(new CreatePartitionsRequestData.CreatePartitionsAssignment()) else null)))
    val results = call[CreatePartitionsResponse](a.handleCreatePartitionsRequest, new CreatePartitionsRequest.Builder(data).build())
      .data.results.asScala.map(r => (r.name, forCode(r.errorCode), r.errorMessage))
    // Sorted by name, so the response order does not matter; the doubled dup gets a single result.
    assertEquals(Seq("as" -> INVALID_REQUEST, "dup" -> INVALID_REQUEST, "p" -> NONE, "q" -> INVALID_PARTITIONS,
      "zz" -> UNKNOWN_TOPIC_OR_PARTITION), results.map(r => r._1 -> r._2).sortBy(_._1))
    assertTrue(results.contains(("q", INVALID_PARTITIONS, "The topic q currently has 3 partition(s); 3 would not be an increase.")))
    // p's stored count stays 3, with the increase to 4 kept apart until a populate pass applies
    // it.
    assertEquals((3, 4), (stored("p").partitions, stored("p").expandedToPartitions))
    populate()
    assertEquals(4, stored("p").partitions)
  }
}
}
