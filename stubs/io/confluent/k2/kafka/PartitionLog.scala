// Stand-in for the K2 storage service, which this program can't have (see README): one partition's log in memory.
package io.confluent.k2.kafka

import java.nio.ByteBuffer

import org.apache.kafka.common.record.{MemoryRecords, RecordBatch}

import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._

/**
 * The record batches of one partition, each stamped with the offsets the log gave it.
 */
private[kafka] class PartitionLog {
  private val batches = ArrayBuffer[RecordBatch]()
  private var nextOffset = 0L
  val logStartOffset = 0L

  def endOffset: Long = synchronized(nextOffset)

  /**
   * Appends the batches at the end of the log and returns the offset of the first record.
   */
  def append(records: MemoryRecords): Long = synchronized {
    val copy = ByteBuffer.allocate(records.sizeInBytes)
    copy.put(records.buffer.duplicate).flip()
    val baseOffset = nextOffset
    MemoryRecords.readableRecords(copy).batches.forEach { batch =>
      batch.setLastOffset(nextOffset + batch.lastOffset - batch.baseOffset)
      batch.setPartitionLeaderEpoch(0)
      nextOffset = batch.lastOffset + 1
      batches += batch
    }
    baseOffset
  }

  /**
   * The batches that hold offsets from fetchOffset on, up to maxBytes; the first batch is returned whatever its size
   * when minOneBatch is set.
   */
  def read(fetchOffset: Long, maxBytes: Int, minOneBatch: Boolean): MemoryRecords = synchronized {
    val selected = ArrayBuffer[RecordBatch]()
    var size = 0
    batches.iterator.filter(_.lastOffset >= fetchOffset).takeWhile { batch =>
      val fits = size + batch.sizeInBytes <= maxBytes || (minOneBatch && selected.isEmpty)
      if (fits) { selected += batch; size += batch.sizeInBytes }
      fits
    }.foreach(_ => ())
    val buffer = ByteBuffer.allocate(size)
    selected.foreach(batch => batch.writeTo(buffer))
    buffer.flip()
    MemoryRecords.readableRecords(buffer)
  }

  /**
   * The first record whose timestamp is at least the one given, as (timestamp, offset).
   */
  def offsetForTimestamp(timestamp: Long): Option[(Long, Long)] = synchronized {
    batches.iterator.filter(_.maxTimestamp >= timestamp)
      .flatMap(_.asScala.find(_.timestamp >= timestamp))
      .map(record => (record.timestamp, record.offset))
      .nextOption()
  }

  /**
   * The first record with the largest timestamp, as (timestamp, offset).
   */
  def maxTimestampAndOffset: Option[(Long, Long)] = synchronized {
    batches.iterator.flatMap(_.asScala).map(record => (record.timestamp, record.offset)).maxByOption(_._1)
  }
}
