package kafka.server

import org.apache.kafka.common.{IsolationLevel, TopicIdPartition, TopicPartition, Uuid}
import org.apache.kafka.common.message.{DeleteRecordsResponseData, OffsetForLeaderEpochRequestData, OffsetForLeaderEpochResponseData}
import org.apache.kafka.common.record.{MemoryRecords, RecordValidationStats}
import org.apache.kafka.common.requests.ProduceResponse.PartitionResponse
import org.apache.kafka.storage.internals.log.{FetchParams, FetchPartitionData, FetchedTimestampAndOffset}

import scala.collection.{Map, Seq}

/**
 * The partition operations that KafkaApis hands to the storage behind the broker.
 */
trait ClientPartitionHandler {
  def fetchMessages(params: FetchParams,
                    fetchInfos: Seq[(TopicIdPartition, PartitionFetchMetadata)],
                    quota: ReplicaQuota,
                    responseCallback: Seq[(TopicIdPartition, FetchPartitionData)] => Unit,
                    fetchPartitionPruningEnabled: Boolean): Unit

  def deleteRecords(timeout: Long,
                    offsetPerPartition: Map[TopicPartition, Long],
                    responseCallback: Map[TopicPartition, DeleteRecordsResponseData.DeleteRecordsPartitionResult] => Unit): Unit

  def fetchOffsetsForTimestamps(lookupMetadata: Map[TopicIdPartition, (Option[Int], Long)],
                                isolationLevel: Option[IsolationLevel],
                                fetchOnlyFromLeader: Boolean,
                                responseCallback: Map[TopicPartition, Option[FetchedTimestampAndOffset]] => Unit,
                                delayMs: Long): Unit

  def produceRecords(timeout: Long,
                     requiredAcks: Short,
                     internalTopicsAllowed: Boolean,
                     transactionId: String,
                     entriesPerPartition: Map[TopicIdPartition, MemoryRecords],
                     responseCallback: Map[TopicPartition, PartitionResponse] => Unit,
                     delayedProduceCallback: () => Unit,
                     recordValidationStatsCallback: Map[TopicPartition, RecordValidationStats] => Unit,
                     requestLocal: RequestLocal,
                     transactionSupportedOperation: TransactionSupportedOperation): Unit

  def lastOffsetForLeaderEpoch(requestedEpochInfo: Seq[(Uuid, OffsetForLeaderEpochRequestData.OffsetForLeaderTopic)],
                               responseCallback: Seq[OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResult] => Unit): Unit

  def legacyFetchOffsetsForTimestamp(topicPartition: TopicPartition,
                                     timestamp: Long,
                                     maxNumOffsets: Int,
                                     isFromConsumer: Boolean,
                                     fetchOnlyFromLeader: Boolean): Seq[Long]
}

/**
 * Where a fetch of one partition starts, and how many bytes it may return.
 */
case class PartitionFetchMetadata(fetchOffset: Long, partitionMaxBytes: Int)

/**
 * A quota on replication traffic. Clients' fetches are not replication, so they pass the unbounded quota.
 */
trait ReplicaQuota

object UnboundedQuota extends ReplicaQuota

/**
 * Per-request state a handler may reuse while it serves one request; this broker keeps none.
 */
class RequestLocal

object RequestLocal {
  val NoCaching: RequestLocal = new RequestLocal
}

/**
 * Which errors a transactional produce may return, by the client's request version.
 */
sealed trait TransactionSupportedOperation

object TransactionSupportedOperation {
  case object DefaultError extends TransactionSupportedOperation
}
