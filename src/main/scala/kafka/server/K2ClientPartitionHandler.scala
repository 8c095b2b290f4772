/*
 * Maps Kafka broker partition operations (fetch, produce, offset lookup by time, offset for leader
 * epoch) onto an asynchronous K2RequestHandler. Each supported method turns Kafka request types
 * into K2 partition requests, mostly through the imported K2RequestConversions converters. It then
 * starts the K2 call and registers a completion handler on the supplied executor. That handler
 * converts either the result or the failure back into Kafka response types and hands them to the
 * caller's callback. So the methods return before any answer exists, and results arrive only
 * through callbacks. deleteRecords and legacyFetchOffsetsForTimestamp throw
 * UnsupportedOperationException instead of calling back.
 */
package kafka.server

import java.util
import io.confluent.k2.kafka.{K2RequestHandler, PartitionRequest}
import kafka.utils.Logging
import org.apache.kafka.common.message.{DeleteRecordsResponseData, FetchRequestData, OffsetForLeaderEpochRequestData, OffsetForLeaderEpochResponseData}
import org.apache.kafka.common.requests.ProduceResponse.PartitionResponse
import org.apache.kafka.common.{IsolationLevel, TopicIdPartition, TopicPartition, Uuid}
import org.apache.kafka.storage.internals.log.{FetchParams, FetchPartitionData, FetchPartitionStats, FetchedTimestampAndOffset}
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.record.{MemoryRecords, RecordValidationStats}
import org.apache.kafka.common.utils.Time

import java.util.concurrent.Executor
import scala.collection.{Map, Seq, mutable}
import scala.jdk.CollectionConverters._

/**
 *
 * This class gets a K2 client and exposes a Kafka server like interface.
 * It acts as the bridge between the KafkaApis and K2 client by converting types.
 */
  class K2ClientPartitionHandler(val requestHandler : K2RequestHandler,
                                 val executor: Executor,
                                 val time : Time,
                                 topicPartitionToIdMapper: TopicPartition => Option[Uuid] ) extends Logging with ClientPartitionHandler {
  import K2RequestConversions.FetchConverters._
  import K2RequestConversions.OffsetsForTimestampConverters._
  import K2RequestConversions.ProduceConverters._

  /**
   * Gets a batch of messages from K2 and returns them when the entire batch is complete
   * @param params configurations for the fetch
   * @param fetchInfos  a sequence of TopicIdPartition to PartitionFetchMetadata
   * @param quota  not used
   * @param responseCallback callback for processing the fetch response
   */
  override def fetchMessages(params: FetchParams,
                             fetchInfos: Seq[(TopicIdPartition, PartitionFetchMetadata)],
                             quota: ReplicaQuota,
                             responseCallback: Seq[(TopicIdPartition, FetchPartitionData)] => Unit,
                             fetchPartitionPruningEnabled: Boolean): Unit = {
    
    // The fetch converter receives topicPartitionToIdMapper. Its three results have separate uses:
    // partitionFetchInfos is sent to K2, unknownFetchByNamePartitions is answered locally, and
    // wasFetchedByName shapes how K2 responses are converted back.
    val PartitionRequestFetchData(partitionFetchInfos, unknownFetchByNamePartitions, wasFetchedByName) = toPartitionRequestFetchData(fetchInfos, topicPartitionToIdMapper)

    // Read only on the failure path, to record elapsed time in the fetch stats; the success path
    // reports zero stats.
    val startTimeNs = time.nanoseconds
    // Mutates the given map, putting an UNKNOWN_TOPIC_OR_PARTITION entry with offsets -1 and empty
    // records for each unknown partition, replacing any entry with the same key. UnknownOffset is
    // declared further down but read only when this runs, after construction, so it is already
    // set.
    def addUnknowns(responses: mutable.Map[TopicIdPartition, FetchPartitionData]) = {
      val fetchStats: FetchPartitionStats = new FetchPartitionStats(0, 0)
      unknownFetchByNamePartitions.forEach(unknown =>
        responses.put(unknown, new FetchPartitionData(Errors.UNKNOWN_TOPIC_OR_PARTITION, UnknownOffset, UnknownOffset, MemoryRecords.EMPTY,
          java.util.Optional.empty(), java.util.OptionalLong.empty(), java.util.Optional.empty(), java.util.OptionalInt.empty(), false, fetchStats)))
    }

    // With nothing to send to K2, the reply is still produced on the executor, so the callback
    // runs off the calling thread just as in the K2 branch.
    if (partitionFetchInfos.isEmpty) {
      executor.execute(() => {
        // if there were partitions to fetch then they were all unknown.
        val responses = fromPartitionResponseFetchData(util.Collections.emptyList(), wasFetchedByName, new FetchPartitionStats(0, 0))
        addUnknowns(responses)
        responseCallback(responses.toSeq)
      })
    } else {
      // Only maxBytes is carried from params into the K2 request; the per-partition fetch details
      // travel in partitionFetchInfos.
      val k2FetchRequest = new FetchRequestData().setMaxBytes(params.maxBytes)
      // The handler runs on the executor and gets exactly one of a result or a throwable;
      // throwable == null selects the success branch.
      requestHandler.fetch(k2FetchRequest, partitionFetchInfos).whenCompleteAsyncRaw((completed, throwable) => {
        if (throwable == null) {
          val responses = fromPartitionResponseFetchData(completed, wasFetchedByName, new FetchPartitionStats(0, 0))
          addUnknowns(responses)
          responseCallback(responses.toSeq)
        } else {
          // Elapsed time is current nanoseconds minus startTimeNs; for example, a start at 1,000
          // and a failure seen at 6,000 give 5,000.
          val fetchStats: FetchPartitionStats = new FetchPartitionStats(time.nanoseconds - startTimeNs, 0)
          // Error entries are built from the original fetchInfos, not the converted list, so every
          // partition the caller asked for gets an answer.
          val responses = K2RequestConversions.FetchConverters.fromThrowable(throwable, fetchInfos, fetchStats)
          addUnknowns(responses)
          error(s"error response for for fetch on ${fetchInfos} is ${throwable}", throwable)
          responseCallback(responses.toSeq)
        }

      }, executor)
    }
  }

  /**
   * unsupported for now
   */
  override def deleteRecords(timeout: Long,
                             offsetPerPartition: Map[TopicPartition, Long],
                             responseCallback: Map[TopicPartition, DeleteRecordsResponseData.DeleteRecordsPartitionResult] => Unit): Unit = {
    // Thrown synchronously, so responseCallback is never invoked.
    throw new UnsupportedOperationException("DELETE_RECORDS is not yet supported in K2")
  }

  /**
   * gets the earliest offset after a given time for each partition
   */
  override def fetchOffsetsForTimestamps(lookupMetadata: Map[TopicIdPartition, (Option[Int], Long)],
                                         isolationLevel: Option[IsolationLevel],
                                         fetchOnlyFromLeader: Boolean,
                                         responseCallback: Map[TopicPartition, Option[FetchedTimestampAndOffset]] => Unit, delayMs: Long): Unit = {
    // Kept for logging and for building one error entry per partition if the K2 call fails.
    val targetPartitions = lookupMetadata.keySet

    // convert the input to a k2 request
    val partitionRequests = toPartitionRequestOffsetsForTimestamp(lookupMetadata)

    // The whole handler sits in a try so that a failure in conversion or in the callback is logged
    // rather than propagated; if conversion throws, the caller's callback is not reached.
    requestHandler.listOffsets(partitionRequests).whenCompleteAsyncRaw((completed, throwable) => {
      try {
        if (throwable == null) {
          // convert the response to a kafka response
          val responses = fromPartitionResponseOffsetsResponseData(completed)

          debug(s"response for listOffsets on ${targetPartitions} is ${responses}")
          responseCallback(responses)
        } else {
          // Every partition in the request is answered with an error derived from the throwable.
          val responses = K2RequestConversions.OffsetsForTimestampConverters.fromThrowable(throwable, targetPartitions)
          error(s"error response for listOffsets on ${targetPartitions} is ${responses}", throwable)
          responseCallback(responses)
        }
      } catch {
        // Only a log line results here; no response is sent for this request.
        case e: Throwable => error(s"fetchOffsetsForTimestamp request result ret: ${completed} throwable: ${throwable} complete block throwable: ${e}")
      }
    }, executor)
  }

  /**
   * implementation of publishing a batch of records to kafka
   * @param responseCallback  callback for processing the produce response
   * @param delayedProduceCallback callback invoked once the request has been sent
   */
  override def produceRecords(timeout: Long,
                              requiredAcks: Short,
                              internalTopicsAllowed: Boolean,
                              transactionId: String,
                              entriesPerPartition: Map[TopicIdPartition, MemoryRecords],
                              responseCallback: Map[TopicPartition, PartitionResponse] => Unit,
                              delayedProduceCallback: () => Unit,
                              recordValidationStatsCallback: Map[TopicPartition, RecordValidationStats] => Unit,
                              requestLocal: RequestLocal,
                              transactionSupportedOperation: TransactionSupportedOperation): Unit = {
    //map the produce request
    val partitionData = toPartitionRequestMemoryRecords(entriesPerPartition)
    // The same key set drives the per-partition error response on failure.
    val targetPartitions = entriesPerPartition.keySet
    debug(s"produceRecords starting request with partitions ${targetPartitions}")

    // send the request, register a callback to process the response and return immediately
    requestHandler.produce(partitionData).whenCompleteAsyncRaw((completed, throwable) => {
      try {
        if (throwable == null) {
          // convert the response
          val responses = fromPartitionProduceResponse(completed)
          debug(s"response for produce to ${targetPartitions} is ${responses}")
          responseCallback(responses)
        } else {
          // make every partition in this request an error.
          val responses = K2RequestConversions.ProduceConverters.fromThrowable[PartitionResponse](throwable, targetPartitions)
          error(s"error response for produce to ${targetPartitions} is ${responses}", throwable)
          responseCallback(responses)
        }
      } catch {
        // As in the other handlers, a failure here is logged and responseCallback may never have
        // been called.
        case e: Throwable => error(s"produceRecords request to ${targetPartitions} result ret: (${completed}, ${throwable})", e)
      }

    }, executor)
    // called right after sending, without waiting for the response
    delayedProduceCallback()
  }

  // UnknownOffset (-1) fills offsets in the fetch unknown-partition entries and in the failed
  // end-offset entries. ConstantLeaderEpoch (0) is reported as the leader epoch in every epoch
  // response.
  private val UnknownOffset = -1L
  private val ConstantLeaderEpoch = 0
  /**
   * Looks up the end offset of every requested partition from K2.
   */
  override def lastOffsetForLeaderEpoch(
           requestedEpochInfo: Seq[(Uuid, OffsetForLeaderEpochRequestData.OffsetForLeaderTopic)],
           responseCallback: Seq[OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResult] => Unit): Unit = {
    // One PartitionRequest per requested partition, each built with -1L; the partition's requested
    // leader epoch is not read.
    val listOffsetRequests = new util.ArrayList[PartitionRequest]()
    for ((topicId, req) <- requestedEpochInfo;
         p: OffsetForLeaderEpochRequestData.OffsetForLeaderPartition <- req.partitions.asScala) {
        // The check runs per partition and throws synchronously before any K2 call, so the
        // callback is not invoked. A topic listed with no partitions is never checked.
        if (topicId.equals(Uuid.ZERO_UUID)) {
          throw new IllegalArgumentException("Unknown topicid incorrectly passed to lastOffsetForLeaderEpoch")
        }
        val tid = new TopicIdPartition(topicId, p.partition(), req.topic())
        listOffsetRequests.add(new PartitionRequest(tid, -1L))
    }

    // used to report an error for every requested partition
    val requestPartitions = listOffsetRequests.asScala.map(_.topicIdPartition)
    requestHandler.listOffsets(listOffsetRequests).whenCompleteAsyncRaw((result, throwable) => {
      try {
        // Keyed by topic ID. For example, partitions 0 and 1 of topic A and partition 0 of topic B
        // yield two topic results, with A holding two entries.
        val responses = mutable.Map[Uuid, OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResult]()
        if (throwable != null) {
          // Every requested partition gets the error code from Errors.forException, end offset -1
          // and epoch 0.
          requestPartitions.foreach { tid =>
            responses.getOrElseUpdate(tid.topicId,
              new OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResult().setTopic(tid.topic()))
                .partitions().add(new OffsetForLeaderEpochResponseData.EpochEndOffset()
                .setPartition(tid.partition())
                .setLeaderEpoch(ConstantLeaderEpoch)
                .setEndOffset(UnknownOffset)
                .setErrorCode(Errors.forException(throwable).code()))
          }
        } else {
          // Only partitions present in K2's result appear in the reply; their offset and error
          // code come straight from K2.
          result.asScala.foreach(resp => {
            val tid = resp.topicIdPartition
            val partitionResponse = new OffsetForLeaderEpochResponseData.EpochEndOffset()
              .setLeaderEpoch(ConstantLeaderEpoch)
              .setPartition(tid.partition())
              .setEndOffset(resp.response.offset())
              .setErrorCode(resp.response.errorCode())
            // Results are grouped by topic ID, so the partitions of one topic share one topic result.
            responses.getOrElseUpdate(tid.topicId, new OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResult().setTopic(tid.topic()))
              .partitions()
              .add(partitionResponse)
          })
        }
        // Topic order follows the mutable map's iteration order, not the request order.
        responseCallback(responses.values.toSeq)
      } catch {
        // If building the responses throws, only this log line results and the callback is not
        // called.
        case e: Throwable => error(s"lastOffsetForLeaderEpoch request for ${requestPartitions} result ret: ${result} throwable: ${e}")
      }
    }, executor)

  }

  // Throws synchronously for every input; there is no version-0 list-offsets path.
  override def legacyFetchOffsetsForTimestamp(topicPartition: TopicPartition,
                                              timestamp: Long,
                                              maxNumOffsets: Int,
                                              isFromConsumer: Boolean,
                                              fetchOnlyFromLeader: Boolean): Seq[Long] = throw new UnsupportedOperationException("LIST_OFFSETS version 0 is not yet supported in K2")

}
