// Stand-in for the K2 storage service's client, which this program can't have (see README).
package io.confluent.k2.kafka

import java.util

import org.apache.kafka.common.message.{FetchRequestData, FetchResponseData, ListOffsetsResponseData, ProduceResponseData}
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.record.{MemoryRecords, RecordBatch}

/**
 * Produces to, fetches from and lists the offsets of the partitions' logs.
 */
class K2RequestHandler private[kafka] (cluster: K2Cluster) {

  def produce(partitions: util.List[PartitionRequest]): K2Future[util.List[PartitionResponse[ProduceResponseData.PartitionProduceResponse]]] =
    forEach(partitions)(error => new ProduceResponseData.PartitionProduceResponse().setBaseOffset(-1L).setErrorCode(error.code)) { (partition, log) =>
      val records = partition.request.asInstanceOf[MemoryRecords]
      new ProduceResponseData.PartitionProduceResponse()
        .setBaseOffset(log.append(records))
        .setLogAppendTimeMs(RecordBatch.NO_TIMESTAMP)
        .setLogStartOffset(log.logStartOffset)
    }

  /**
   * Reads each partition from its fetch offset, up to its own byte limit and the request's, which the partitions
   * share in order. The first partition that has records returns at least one batch.
   */
  def fetch(request: FetchRequestData, partitions: util.List[PartitionRequest]): K2Future[util.List[PartitionResponse[FetchResponseData.PartitionData]]] = {
    var remainingBytes = request.maxBytes
    forEach(partitions)(error => new FetchResponseData.PartitionData().setHighWatermark(-1L).setErrorCode(error.code)) { (partition, log) =>
      val fetchPartition = partition.request.asInstanceOf[FetchRequestData.FetchPartition]
      val endOffset = log.endOffset
      val data = new FetchResponseData.PartitionData()
        .setPartitionIndex(partition.topicIdPartition.partition)
        .setHighWatermark(endOffset)
        .setLastStableOffset(endOffset)
        .setLogStartOffset(log.logStartOffset)
      if (fetchPartition.fetchOffset < log.logStartOffset || fetchPartition.fetchOffset > endOffset) {
        data.setErrorCode(Errors.OFFSET_OUT_OF_RANGE.code)
      } else {
        val records = log.read(fetchPartition.fetchOffset, Math.min(fetchPartition.partitionMaxBytes, remainingBytes),
          remainingBytes == request.maxBytes)
        remainingBytes = Math.max(0, remainingBytes - records.sizeInBytes)
        data.setRecords(records)
      }
    }
  }

  /**
   * For each partition: the earliest offset (-2, and -4, the earliest local one, as every record is kept locally), the
   * end offset (-1), the record with the largest timestamp (-3), none (-5, the latest tiered one, as nothing is tiered),
   * or the first record at or after a timestamp; offset -1 when there is no such record.
   */
  def listOffsets(partitions: util.List[PartitionRequest]): K2Future[util.List[PartitionResponse[ListOffsetsResponseData.ListOffsetsPartitionResponse]]] =
    forEach(partitions)(error => new ListOffsetsResponseData.ListOffsetsPartitionResponse().setOffset(-1L).setErrorCode(error.code)) { (partition, log) =>
      val timestampAndOffset = partition.request.asInstanceOf[Long] match {
        case -2L | -4L => (RecordBatch.NO_TIMESTAMP, log.logStartOffset)
        case -1L => (RecordBatch.NO_TIMESTAMP, log.endOffset)
        case -3L => log.maxTimestampAndOffset.getOrElse((RecordBatch.NO_TIMESTAMP, -1L))
        case -5L => (RecordBatch.NO_TIMESTAMP, -1L)
        case timestamp => log.offsetForTimestamp(timestamp).getOrElse((RecordBatch.NO_TIMESTAMP, -1L))
      }
      new ListOffsetsResponseData.ListOffsetsPartitionResponse()
        .setPartitionIndex(partition.topicIdPartition.partition)
        .setTimestamp(timestampAndOffset._1)
        .setOffset(timestampAndOffset._2)
        .setLeaderEpoch(0)
    }

  /**
   * Answers each partition from its log; a partition that has no log, or whose topic is being deleted, gets
   * UNKNOWN_TOPIC_OR_PARTITION. A failure of the whole call fails every
   * partition with its error.
   */
  private def forEach[T](partitions: util.List[PartitionRequest])(errorResponse: Errors => T)
                        (respond: (PartitionRequest, PartitionLog) => T): K2Future[util.List[PartitionResponse[T]]] = {
    def errorResponses(error: Errors): util.List[PartitionResponse[T]] = {
      val responses = new util.ArrayList[PartitionResponse[T]]()
      partitions.forEach(partition => responses.add(new PartitionResponse(partition.topicIdPartition, errorResponse(error))))
      responses
    }
    K2Future.call(throwable => errorResponses(Errors.forException(throwable))) {
      val responses = new util.ArrayList[PartitionResponse[T]]()
      partitions.forEach { partition =>
        val tip = partition.topicIdPartition
        val response = cluster.log(tip.topicId, tip.partition) match {
          case Some(log) => respond(partition, log)
          case None => errorResponse(Errors.UNKNOWN_TOPIC_OR_PARTITION)
        }
        responses.add(new PartitionResponse(tip, response))
      }
      responses
    }
  }
}
