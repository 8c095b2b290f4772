/*
 * Tests K2ClientPartitionHandler against an in-memory K2Stack holding one topic t with two
 * partitions. It covers produce, fetch by id and by name, list offsets by timestamp, end offsets
 * per leader epoch, a K2 failure, and the unsupported calls. The handler answers through
 * callbacks, which await turns into blocking calls bounded by 10 s. FailingK2 builds a handler
 * over a K2Cluster whose log lookup throws the given exception.
 */
package io.confluent.k2.kafka {
  // A K2 whose partition lookups throw, so each call fails as a whole.
  object FailingK2 {
    def apply(e: Exception): K2RequestHandler =
      // Only log is overridden; every other K2Cluster member is inherited unchanged.
      new K2RequestHandler(new K2Cluster { override def log(id: org.apache.kafka.common.Uuid, partition: Int) = throw e })
  }
}

package kafka.server {

import java.time.Duration.ofSeconds
import java.util.Optional
import java.util.concurrent.{CompletableFuture, Executors, TimeUnit}
import io.confluent.k2.kafka.{FailingK2, K2RequestHandler, K2Stack}
import org.apache.kafka.common.compress.Compression
import org.apache.kafka.common.errors.KafkaStorageException
import org.apache.kafka.common.message.CreateTopicsRequestData.{CreatableTopic, CreatableTopicCollection}
import org.apache.kafka.common.message.OffsetForLeaderEpochRequestData.{OffsetForLeaderPartition, OffsetForLeaderTopic}
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResult
import org.apache.kafka.common.protocol.Errors._
import org.apache.kafka.common.record.{MemoryRecords, RecordBatch, SimpleRecord}
import org.apache.kafka.common.requests.ProduceResponse.PartitionResponse
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.{TopicIdPartition, TopicPartition, Uuid}
import org.apache.kafka.storage.internals.log.{FetchParams, FetchPartitionData, FetchedTimestampAndOffset}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import scala.collection.{Map, Seq}
import scala.jdk.CollectionConverters._

class K2ClientPartitionHandlerTest {
  /**
   * The handler's work runs on this one thread; shutdownNow after each test stops it.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val stack = new K2Stack(java.util.List.of(0))
  private val topics = new CreatableTopicCollection(java.util.List.of(new CreatableTopic().setName("t").setNumPartitions(2)).iterator)
  /**
   * Creates t with two partitions in the constructor and then finishes its creation, so each test
   * starts with an empty t of its own.
   */
  private val id = stack.k2ControllerHandler().createTopics(topics, java.util.Set.of(), false).block(ofSeconds(5)).iterator.next.topicId
  stack.k2ControllerHandler().tryToFinishTopicCreation(id, 2).block(ofSeconds(5))
  private val (p0, p1) = (new TopicIdPartition(id, 0, "t"), new TopicIdPartition(id, 1, "t"))
  private val (tp0, tp1) = (p0.topicPartition, p1.topicPartition)

  @AfterEach def shutdown(): Unit = executor.shutdownNow()

  private def handler(k2: K2RequestHandler) =
    // The name lookup knows only t, so a partition of any other topic named without an id resolves
    // to no id.
    new K2ClientPartitionHandler(k2, executor, Time.SYSTEM, tp => if (tp.topic == "t") Some(id) else None)
  private val h = handler(stack.k2RequestHandler())

  /**
   * Passes the future's complete as the callback, then waits up to 10 s; if the callback never
   * runs, get throws and the test fails.
   */
  private def await[T](call: (T => Unit) => Unit): T = {
    val result = new CompletableFuture[T]()
    call(result.complete(_))
    result.get(10, TimeUnit.SECONDS)
  }

  /**
   * One uncompressed batch with one record per timestamp; each key and value is derived from its
   * timestamp.
   */
  private def records(timestamps: Long*) = MemoryRecords.withRecords(Compression.NONE,
    timestamps.map(ts => new SimpleRecord(ts, s"k$ts".getBytes, s"v$ts".getBytes)): _*)

  private def produce(h: K2ClientPartitionHandler, entries: Map[TopicIdPartition, MemoryRecords]) =
    // Only the response callback is captured; the other callbacks passed do nothing.
    await[Map[TopicPartition, PartitionResponse]](h.produceRecords(1000, -1, false, null, entries, _, () => (), _ => (),
      RequestLocal.NoCaching, TransactionSupportedOperation.DefaultError))

  // Each partition's error, high watermark and records as (offset, timestamp).
  private def fetch(h: K2ClientPartitionHandler, partitions: TopicIdPartition*) =
    // 1 << 20 is 1048576 bytes, far more than the few small records produced, so size limits never
    // cut a read short.
    await[Seq[(TopicIdPartition, FetchPartitionData)]](h.fetchMessages(new FetchParams(1 << 20),
      partitions.map(_ -> PartitionFetchMetadata(0, 1 << 20)), UnboundedQuota, _, false)).map { case (p, d) =>
      p -> (d.error, d.highWatermark, d.records.records.asScala.map(r => (r.offset, r.timestamp)).toList) }.toMap

  private def listOffsets(h: K2ClientPartitionHandler, ts: Long) =
    // Both partitions are asked about the same timestamp, with no leader epoch given.
    await[Map[TopicPartition, Option[FetchedTimestampAndOffset]]](
      h.fetchOffsetsForTimestamps(Map(p0 -> (None, ts), p1 -> (None, ts)), None, true, _, 0))

  // p0 holds offsets 0-2 at timestamps 10, 20, 30; p1 offset 0 at 40.
  private def produceAll() = (produce(h, Map(p0 -> records(10, 20), p1 -> records(40))),
    produce(h, Map(p0 -> records(30))))

  @Test
  def testProducedRecordsComeBackFromFetchByIdAndByName(): Unit = {
    val (first, second) = produceAll()
    // Both partitions start at 0, and the second p0 batch gets base offset 2 after the two earlier
    // records.
    assertEquals(List(0L, 0L, 2L), List(first(tp0), first(tp1), second(tp0)).map(_.baseOffset))
    // The high watermark equals each partition's record count: 3 and 1.
    val (read0, read1) = ((NONE, 3L, List((0L, 10L), (1L, 20L), (2L, 30L))), (NONE, 1L, List((0L, 40L))))
    assertEquals(Map(p0 -> read0, p1 -> read1), fetch(h, p0, p1))
    // A zero id means look up by name. The unknown name gets UNKNOWN_TOPIC_OR_PARTITION, high
    // watermark -1 and no records, while the other partitions in the same fetch still succeed.
    val (byName0, byName1) = (new TopicIdPartition(Uuid.ZERO_UUID, tp0), new TopicIdPartition(Uuid.ZERO_UUID, tp1))
    val unknown = new TopicIdPartition(Uuid.ZERO_UUID, new TopicPartition("nope", 0))
    val unknownRead = (UNKNOWN_TOPIC_OR_PARTITION, -1L, Nil)
    assertEquals(Map(byName0 -> read0, unknown -> unknownRead, byName1 -> read1), fetch(h, byName0, unknown, byName1))
    // No K2 call: there is no K2 to call.
    assertEquals(Map(unknown -> unknownRead), fetch(handler(null), unknown))
  }

  @Test
  def testListOffsetsByTimestamp(): Unit = {
    produceAll()
    // Each found offset carries leader epoch 0 and no error; the timestamp defaults to none.
    def at(offset: Long, ts: Long = RecordBatch.NO_TIMESTAMP) = Some(FetchedTimestampAndOffset(ts, offset, Optional.of[Integer](0), NONE))
    // -2 asks for the earliest offset, which is 0 in both partitions, with no timestamp.
    assertEquals(Map(tp0 -> at(0), tp1 -> at(0)), listOffsets(h, -2))
    // -1 asks for the latest offset, the next to be written: 3 and 1, also with no timestamp.
    assertEquals(Map(tp0 -> at(3), tp1 -> at(1)), listOffsets(h, -1))
    // 15 finds the first record with a timestamp at or after 15: p0 offset 1 at 20, and p1 offset
    // 0 at 40.
    assertEquals(Map(tp0 -> at(1, 20), tp1 -> at(0, 40)), listOffsets(h, 15))
  }

  @Test
  def testLastOffsetForLeaderEpochGivesEndOffsets(): Unit = {
    produceAll()
    // No leader epoch is set; the end offsets come back equal to the high watermarks, 3 and 1.
    val request = new OffsetForLeaderTopic().setTopic("t").setPartitions(java.util.List.of(new OffsetForLeaderPartition().setPartition(0), new OffsetForLeaderPartition().setPartition(1)))
    val results = await[Seq[OffsetForLeaderTopicResult]](h.lastOffsetForLeaderEpoch(Seq(id -> request), _))
    assertEquals(Set((0, 3L, NONE.code), (1, 1L, NONE.code)),
      results.flatMap(_.partitions.asScala).map(p => (p.partition, p.endOffset, p.errorCode)).toSet)
    // A zero topic id is refused by throwing at once, not through the callback.
    assertThrows(classOf[IllegalArgumentException], () => h.lastOffsetForLeaderEpoch(Seq(Uuid.ZERO_UUID -> request), _ => ()))
  }

  @Test
  def testK2FailureIsTheErrorOfEveryPartition(): Unit = {
    // Each partition lookup throws, so every request below fails as a whole.
    val failing = handler(FailingK2(new KafkaStorageException("K2 is down")))
    val e = KAFKA_STORAGE_ERROR
    // The storage exception becomes KAFKA_STORAGE_ERROR on every produced partition.
    assertEquals(Map(tp0 -> e, tp1 -> e), produce(failing, Map(p0 -> records(10), p1 -> records(20))).map { case (tp, r) => tp -> r.error })
    assertEquals(Map(p0 -> (e, -1L, Nil), p1 -> (e, -1L, Nil)), fetch(failing, p0, p1))
    // A failed lookup still answers each partition: no timestamp, offset -1, no epoch, and the
    // error.
    val failed = Some(FetchedTimestampAndOffset(RecordBatch.NO_TIMESTAMP, -1L, Optional.empty[Integer](), e))
    assertEquals(Map(tp0 -> failed, tp1 -> failed), listOffsets(failing, -1))
  }

  @Test
  def testDeleteRecordsAndLegacyOffsetsUnsupported(): Unit = {
    // Both calls throw directly rather than answering through a callback.
    assertThrows(classOf[UnsupportedOperationException], () => h.deleteRecords(1000, Map(tp0 -> 0L), _ => ()))
    assertThrows(classOf[UnsupportedOperationException], () => h.legacyFetchOffsetsForTimestamp(tp0, -1, 1, true, true))
  }
}

}
