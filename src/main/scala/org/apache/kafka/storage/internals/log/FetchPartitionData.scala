/*
 * Holds the outcome of reading one partition during a fetch. It carries the error, the partition's
 * high watermark and log start offset, and the records read. It also has optional diverging-epoch,
 * transaction and preferred-replica fields, whether the fetch is for a reassignment, and the
 * read's time and byte stats.
 */
package org.apache.kafka.storage.internals.log

import java.util.{Optional, OptionalInt, OptionalLong}

import org.apache.kafka.common.message.FetchResponseData
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.record.Records

/**
 * What a fetch read from one partition.
 */
class FetchPartitionData(val error: Errors,
                         val highWatermark: Long,
                         val logStartOffset: Long,
                         val records: Records,
                         val divergingEpoch: Optional[FetchResponseData.EpochEndOffset],
                         val lastStableOffset: OptionalLong,
                         val abortedTransactions: Optional[java.util.List[FetchResponseData.AbortedTransaction]],
                         val preferredReadReplica: OptionalInt,
                         val isReassignmentFetch: Boolean,
                         val fetchStats: FetchPartitionStats) {
  /**
   * Prints only the error, the two offsets and the byte size of the records. The records and the
   * optional fields are left out, so the string does not grow with the batch.
   */
  override def toString: String =
    s"FetchPartitionData(error=$error, highWatermark=$highWatermark, logStartOffset=$logStartOffset, bytes=${records.sizeInBytes})"
}
