package org.apache.kafka.storage.internals.log

/**
 * How long the read of a partition took, and how many bytes it read.
 */
class FetchPartitionStats(val fetchTimeNs: Long, val bytesRead: Long)
