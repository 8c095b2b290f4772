/*
 * Starts a real K2BrokerServer on a free local port and drives it with Kafka clients. It checks a
 * topic's lifecycle, the broker type topic, and requests the server refuses. The server and admin
 * are built in the constructor, so JUnit gives each test fresh ones, and tearDown closes the admin
 * before stopping the server. Several checks read K2's metadata store straight from the server's
 * stack to see what client calls stored. Changes that reach clients later are awaited with
 * waitUntil rather than checked once.
 */
package kafka.server

import java.time.Duration
import java.util.{Optional, Properties}

import io.confluent.k2.kafka.K2MetadataStore
import org.apache.kafka.clients.admin.{Admin, AlterConfigOp, ConfigEntry, NewPartitions, NewTopic, OffsetSpec}
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.util.concurrent.ExecutionException

import org.apache.kafka.clients.admin.RecordsToDelete
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.errors.UnsupportedVersionException
import org.apache.kafka.common.message.ListOffsetsRequestData.{ListOffsetsPartition, ListOffsetsTopic}
import org.apache.kafka.common.protocol.{ApiKeys, Errors}
import org.apache.kafka.common.requests.{AbstractResponse, ListOffsetsRequest, ListOffsetsResponse, RequestHeader}
import org.apache.kafka.common.serialization.{StringDeserializer, StringSerializer}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.jdk.CollectionConverters._

class K2BrokerServerTest {
  private val props = new Properties()
  // Port 0 lets the listener take any free port, read back below as boundPort. Broker type topic
  // creation is on, so the server writes its type test-type.
  Map("listeners" -> "PLAINTEXT://localhost:0", "k2.metadata.refresh.interval.ms" -> "200",
    "broker.type.topic.enable" -> "true", "broker.type" -> "test-type").foreach { case (k, v) => props.put(k, v) }
  private val server = new K2BrokerServer(new KafkaConfig(props))
  server.startup()
  private val clientProps = new Properties()
  clientProps.put("bootstrap.servers", s"localhost:${server.socketServer.boundPort}")
  private val admin = Admin.create(clientProps)

  @AfterEach def tearDown(): Unit = { admin.close(); server.shutdown() }

  /**
   * The condition is by-name, so it is evaluated afresh every 100 ms until it holds; after 15 s
   * the assert fails with message.
   */
  private def waitUntil(message: String)(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 15000
    while (!condition) { assertTrue(System.currentTimeMillis < deadline, message); Thread.sleep(100) }
  }

  /**
   * Assigns the partitions, reads from their start, and returns (partition, offset, key, value)
   * tuples once at least count have arrived; it may return more than count.
   */
  private def consume(partitions: Seq[TopicPartition], count: Int): Seq[(Int, Long, String, String)] = {
    val consumer = new KafkaConsumer(clientProps, new StringDeserializer, new StringDeserializer)
    try {
      consumer.assign(partitions.asJava)
      consumer.seekToBeginning(partitions.asJava)
      var records = Seq.empty[(Int, Long, String, String)]
      waitUntil(s"$count records") {
        // Each poll blocks up to 200 ms, and its records are appended inside the condition, so
        // polling and checking happen in one step.
        records ++= consumer.poll(Duration.ofMillis(200)).asScala.map(r => (r.partition, r.offset, r.key, r.value))
        records.size >= count
      }
      records
    } finally consumer.close()
  }

  private def k2Topic(name: String) =
    // Looks the topic up in K2's own store, blocking up to 5 s; None when no topic has that name.
    server.stack.topicMetadata().listTopics(K2MetadataStore.Filter.NONE).block(Duration.ofSeconds(5)).asScala.find(_.topicName() == name)

  @Test
  def testClientsCreateProduceFetchAlterExpandAndDeleteATopic(): Unit = {
    // Two partitions, with the replication factor left to the server's default.
    admin.createTopics(List(new NewTopic("orders", Optional.of[Integer](2), Optional.empty[java.lang.Short]())).asJava).all.get
    val producerProps = new Properties()
    producerProps.putAll(clientProps)
    producerProps.put("enable.idempotence", "false")
    val producer = new KafkaProducer(producerProps, new StringSerializer, new StringSerializer)
    // One record per partition, each send awaited, so both land at offset 0.
    val offsets = (0 to 1).map(p => producer.send(new ProducerRecord("orders", p, s"k$p", s"v$p")).get.offset)
    producer.close()
    assertEquals(Seq(0L, 0L), offsets)

    val partitions = (0 to 1).map(new TopicPartition("orders", _))
    assertEquals(Set((0, 0L, "k0", "v0"), (1, 0L, "k1", "v1")), consume(partitions, 2).toSet)
    // Latest is the next offset to be written, so one record per partition gives 1.
    val latest = admin.listOffsets(partitions.map(_ -> OffsetSpec.latest).toMap.asJava).all.get
    assertEquals(Seq(1L, 1L), partitions.map(latest.get(_).offset))

    val resource = new ConfigResource(ConfigResource.Type.TOPIC, "orders")
    admin.incrementalAlterConfigs(Map(resource -> List(new AlterConfigOp(new ConfigEntry("retention.ms", "1000"),
      AlterConfigOp.OpType.SET)).asJavaCollection).asJava).all.get
    // Read from K2's store rather than through admin, so it shows the change was stored.
    assertEquals(Some("1000"), k2Topic("orders").flatMap(_.configs.get("retention.ms")))

    // Goes from 2 to 3 partitions; describeTopics may show the new count only later, hence the
    // wait.
    admin.createPartitions(Map("orders" -> NewPartitions.increaseTo(3)).asJava).all.get
    waitUntil("3 partitions")(admin.describeTopics(List("orders").asJava).allTopicNames.get.get("orders").partitions.size == 3)

    admin.deleteTopics(List("orders").asJava).all.get
    // Deletion has to show both in K2's store and in the admin's topic list.
    waitUntil("topic deleted")(k2Topic("orders").isEmpty && !admin.listTopics.names.get.contains("orders"))
  }

  @Test
  def testBrokerTypeTopicHoldsTheBrokerType(): Unit = {
    // The server writes its type as a single record keyed broker_type at offset 0 of partition 0.
    val records = consume(Seq(new TopicPartition("__internal_confluent_only_broker_info", 0)), 1)
    assertEquals(Seq((0, 0L, "broker_type", "test-type")), records)
    assertEquals(Some("compact"), k2Topic("__internal_confluent_only_broker_info").flatMap(_.configs.get("cleanup.policy")))
  }

  @Test
  def testDeleteRecordsAndListOffsetsVersion0AreUnsupported(): Unit = {
    val tp = new TopicPartition("__internal_confluent_only_broker_info", 0)
    // Admin wraps the broker's error; the cause shows deleteRecords is refused as unsupported.
    val e = assertThrows(classOf[ExecutionException], () => admin.deleteRecords(Map(tp -> RecordsToDelete.beforeOffset(1)).asJava).all.get)
    assertTrue(e.getCause.isInstanceOf[UnsupportedVersionException])

    // Built and sent by hand so the request goes out as ListOffsets version 0. Timestamp -1 asks
    // for the latest offset.
    val request = ListOffsetsRequest.Builder.forReplica(0, -1).setTargetTimes(List(new ListOffsetsTopic().setName(tp.topic)
      .setPartitions(List(new ListOffsetsPartition().setTimestamp(-1L).setMaxNumOffsets(1)).asJava)).asJava).build(0)
    // Correlation id 7; the same header is used again to parse the response.
    val header = new RequestHeader(ApiKeys.LIST_OFFSETS, 0, "raw-client", 7)
    val channel = SocketChannel.open(new InetSocketAddress("localhost", server.socketServer.boundPort))
    val bytes = request.serializeWithHeader(header)
    // Kafka framing: a 4-byte size, then the serialized header and request. putInt at index 0
    // leaves the position at 0, so all four bytes are written.
    channel.write(Array(ByteBuffer.allocate(4).putInt(0, bytes.remaining), bytes))
    val size = ByteBuffer.allocate(4)
    // One read may return fewer bytes than asked, so both the size and the body are read in loops
    // until full.
    while (size.hasRemaining) channel.read(size)
    val body = ByteBuffer.allocate(size.getInt(0))
    while (body.hasRemaining) channel.read(body)
    channel.close()
    // flip makes the filled body readable. The refusal comes back as a per-partition error code,
    // not a failed connection.
    val response = AbstractResponse.parseResponse(body.flip(), header).asInstanceOf[ListOffsetsResponse]
    assertEquals(Errors.UNSUPPORTED_VERSION.code, response.data.topics.get(0).partitions.get(0).errorCode)
  }
}
