package org.apache.kafka.storage.internals.log

/**
 * The settings of one fetch request as a whole: the most bytes it may return.
 */
class FetchParams(val maxBytes: Int)
