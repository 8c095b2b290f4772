/*
 * Converts between the broker's per-partition calls and K2's PartitionRequest and
 * PartitionResponse lists, with one nested object per kind of call. Each object builds one
 * PartitionRequest per partition and turns K2's responses into the maps that the handler's
 * callbacks take. Each also has a fromThrowable that gives every requested partition the same
 * error when the K2 call fails as a whole. The fetch conversions also resolve topics named only by
 * name to ids, and key the results back the way the request named them.
 */
package kafka.server

import java.util
import java.util.{Optional, OptionalInt, OptionalLong}

import io.confluent.k2.kafka.{PartitionRequest, PartitionResponse}
import org.apache.kafka.common.{TopicIdPartition, TopicPartition, Uuid}
import org.apache.kafka.common.message.{FetchRequestData, FetchResponseData, ListOffsetsResponseData, ProduceResponseData}
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.record.{MemoryRecords, RecordBatch}
import org.apache.kafka.common.requests.ProduceResponse
import org.apache.kafka.storage.internals.log.{FetchPartitionData, FetchPartitionStats, FetchedTimestampAndOffset}

import scala.collection.{Map, Seq, Set, mutable}
import scala.jdk.CollectionConverters._

/**
 * Turns the broker's produce, fetch and list offsets calls into K2 partition requests, and K2's answers back.
 */
object K2RequestConversions {

  object FetchConverters {
    /**
     * The partitions to fetch from K2, the by-name partitions whose topic has no known id, and whether the request
     * named its topics by name rather than by id.
     */
    case class PartitionRequestFetchData(partitionFetchInfos: util.List[PartitionRequest],
                                         unknownFetchByNamePartitions: util.Collection[TopicIdPartition],
                                         wasFetchedByName: Boolean)

    /**
     * A partition with the zero id is looked up through the mapper; for example, a topic t with no
     * known id goes to the unknown list and is not sent to K2.
     */
    def toPartitionRequestFetchData(fetchInfos: Seq[(TopicIdPartition, PartitionFetchMetadata)],
                                    topicPartitionToIdMapper: TopicPartition => Option[Uuid]): PartitionRequestFetchData = {
      val partitionRequests = new util.ArrayList[PartitionRequest]()
      val unknownByName = new util.ArrayList[TopicIdPartition]()
      fetchInfos.foreach { case (topicIdPartition, fetchMetadata) =>
        // The zero id marks a partition that the request named by topic name.
        val withId = if (topicIdPartition.topicId != Uuid.ZERO_UUID) Some(topicIdPartition)
        else topicPartitionToIdMapper(topicIdPartition.topicPartition).map(new TopicIdPartition(_, topicIdPartition.topicPartition))
        withId match {
          case Some(known) => partitionRequests.add(new PartitionRequest(known, new FetchRequestData.FetchPartition()
            .setPartition(known.partition)
            .setFetchOffset(fetchMetadata.fetchOffset)
            .setPartitionMaxBytes(fetchMetadata.partitionMaxBytes)))
          case None => unknownByName.add(topicIdPartition)
        }
      }
      // True if any entry has the zero id, even when other entries in the same request carry ids.
      PartitionRequestFetchData(partitionRequests, unknownByName, fetchInfos.exists(_._1.topicId == Uuid.ZERO_UUID))
    }

    /**
     * Keyed as the request named each partition: with the zero id when it was fetched by name.
     */
    def fromPartitionResponseFetchData(responses: util.List[PartitionResponse[FetchResponseData.PartitionData]],
                                       wasFetchedByName: Boolean,
                                       fetchStats: FetchPartitionStats): mutable.Map[TopicIdPartition, FetchPartitionData] = {
      // An insertion-ordered map, so the results keep K2's response order.
      val results = mutable.LinkedHashMap[TopicIdPartition, FetchPartitionData]()
      responses.forEach { response =>
        val data = response.response
        // When fetched by name, the key carries the zero id so that it matches the caller's
        // request keys; the id resolved for K2 is dropped.
        val key = if (wasFetchedByName) new TopicIdPartition(Uuid.ZERO_UUID, response.topicIdPartition.topicPartition)
        else response.topicIdPartition
        // Records of any other kind, including null, are returned as empty.
        val records = data.records match {
          case memoryRecords: MemoryRecords => memoryRecords
          case _ => MemoryRecords.EMPTY
        }
        // The error code maps through Errors.forCode; the high watermark, log start offset and
        // last stable offset are copied from K2's data.
        results.put(key, new FetchPartitionData(Errors.forCode(data.errorCode), data.highWatermark, data.logStartOffset,
          records, Optional.empty(), OptionalLong.of(data.lastStableOffset), Optional.empty(), OptionalInt.empty(), false, fetchStats))
      }
      results
    }

    def fromThrowable(throwable: Throwable,
                      fetchInfos: Seq[(TopicIdPartition, PartitionFetchMetadata)],
                      fetchStats: FetchPartitionStats): mutable.Map[TopicIdPartition, FetchPartitionData] = {
      // Errors.forException maps known exception types to their error code and any other type to
      // UNKNOWN_SERVER_ERROR.
      val error = Errors.forException(throwable)
      // Keyed by each TopicIdPartition exactly as requested, with -1 offsets and no records.
      mutable.LinkedHashMap.from(fetchInfos.map { case (topicIdPartition, _) =>
        topicIdPartition -> new FetchPartitionData(error, -1L, -1L, MemoryRecords.EMPTY, Optional.empty(),
          OptionalLong.empty(), Optional.empty(), OptionalInt.empty(), false, fetchStats)
      })
    }
  }

  object OffsetsForTimestampConverters {
    /**
     * One request per partition, for its timestamp (-2 earliest, -1 latest).
     */
    def toPartitionRequestOffsetsForTimestamp(lookupMetadata: Map[TopicIdPartition, (Option[Int], Long)]): util.List[PartitionRequest] =
      // The leader epoch, the first element of each pair, is dropped; only the timestamp goes to
      // K2.
      new util.ArrayList(lookupMetadata.map { case (topicIdPartition, (_, timestamp)) =>
        new PartitionRequest(topicIdPartition, timestamp)
      }.toList.asJava)

    def fromPartitionResponseOffsetsResponseData(responses: util.List[PartitionResponse[ListOffsetsResponseData.ListOffsetsPartitionResponse]]): Map[TopicPartition, Option[FetchedTimestampAndOffset]] =
      responses.asScala.map { response =>
        val data = response.response
        // Every partition in the response gets a result, with its leader epoch always present and
        // its error code mapped through Errors.forCode.
        response.topicIdPartition.topicPartition -> Some(FetchedTimestampAndOffset(data.timestamp, data.offset,
          Optional.of[Integer](data.leaderEpoch), Errors.forCode(data.errorCode)))
      }.toMap

    def fromThrowable(throwable: Throwable, partitions: Set[TopicIdPartition]): Map[TopicPartition, Option[FetchedTimestampAndOffset]] = {
      val error = Errors.forException(throwable)
      // Every partition gets NO_TIMESTAMP, offset -1, no leader epoch and the mapped error.
      partitions.map(topicIdPartition => topicIdPartition.topicPartition ->
        Some(FetchedTimestampAndOffset(RecordBatch.NO_TIMESTAMP, -1L, Optional.empty[Integer](), error))).toMap
    }
  }

  object ProduceConverters {
    def toPartitionRequestMemoryRecords(entriesPerPartition: Map[TopicIdPartition, MemoryRecords]): util.List[PartitionRequest] =
      // One request per partition, carrying that partition's records.
      new util.ArrayList(entriesPerPartition.map { case (topicIdPartition, records) =>
        new PartitionRequest(topicIdPartition, records)
      }.toList.asJava)

    def fromPartitionProduceResponse(responses: util.List[PartitionResponse[ProduceResponseData.PartitionProduceResponse]]): Map[TopicPartition, ProduceResponse.PartitionResponse] =
      responses.asScala.map { response =>
        val data = response.response
        // Keyed by TopicPartition without the id, with the base offset, log append time and log
        // start offset copied from K2's data.
        response.topicIdPartition.topicPartition -> new ProduceResponse.PartitionResponse(Errors.forCode(data.errorCode),
          data.baseOffset, data.logAppendTimeMs, data.logStartOffset)
      }.toMap

    /**
     * The throwable's error for every partition, as values of type T, a type that holds a produce partition response.
     */
    def fromThrowable[T >: ProduceResponse.PartitionResponse](throwable: Throwable, partitions: Set[TopicIdPartition]): Map[TopicPartition, T] = {
      val error = Errors.forException(throwable)
      // The ascription to T lets a caller collect these values into a map whose value type is a
      // supertype of the produce partition response.
      partitions.map(topicIdPartition => topicIdPartition.topicPartition -> (new ProduceResponse.PartitionResponse(error): T)).toMap
    }
  }
}
