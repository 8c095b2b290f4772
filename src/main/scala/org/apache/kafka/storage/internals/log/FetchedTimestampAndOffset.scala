package org.apache.kafka.storage.internals.log

import java.util.Optional

import org.apache.kafka.common.protocol.Errors

/**
 * The answer of a list offsets lookup for one partition.
 */
case class FetchedTimestampAndOffset(timestamp: Long, offset: Long, leaderEpoch: Optional[Integer], error: Errors)
