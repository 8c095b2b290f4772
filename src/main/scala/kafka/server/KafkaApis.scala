/*
 * Routes each request by its API key: topic and config changes go to the controller APIs,
 * partition data work goes to the partition handler, and ApiVersions and Metadata are answered
 * here from the metadata cache. Produce, list offsets from version 1, and offset-for-leader-epoch
 * turn topic names into ids through the cache. Partitions whose topic the cache lacks get
 * UNKNOWN_TOPIC_OR_PARTITION and never reach the handler. The handler answers through callbacks,
 * which build the response and send it on the request channel. Produce and fetch also record their
 * bytes against the client quotas, and the resulting throttle time goes into the response.
 */
package kafka.server

import java.util

import kafka.network.RequestChannel
import kafka.server.QuotaFactory.QuotaManagers
import kafka.server.metadata.K2MetadataCache
import kafka.utils.Logging
import org.apache.kafka.common.{TopicIdPartition, TopicPartition, Uuid}
import org.apache.kafka.common.errors.UnsupportedVersionException
import org.apache.kafka.common.message.ApiVersionsResponseData.{ApiVersion, ApiVersionCollection}
import org.apache.kafka.common.message.ListOffsetsResponseData.{ListOffsetsPartitionResponse, ListOffsetsTopicResponse}
import org.apache.kafka.common.message.MetadataResponseData.{MetadataResponseBroker, MetadataResponsePartition, MetadataResponseTopic}
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData.{EpochEndOffset, OffsetForLeaderTopicResult}
import org.apache.kafka.common.message.{ApiVersionsResponseData, DeleteRecordsResponseData, FetchResponseData, ListOffsetsResponseData, MetadataResponseData, OffsetForLeaderEpochRequestData, OffsetForLeaderEpochResponseData}
import org.apache.kafka.common.protocol.{ApiKeys, Errors}
import org.apache.kafka.common.record.{MemoryRecords, RecordBatch}
import org.apache.kafka.common.requests._
import org.apache.kafka.common.utils.Time
import org.apache.kafka.storage.internals.log.FetchParams

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * Hands each request to its handler: the topic administration to K2ControllerApis, the partitions' data to the
 * ClientPartitionHandler, and answers ApiVersions and Metadata from this broker and its metadata cache.
 */
class KafkaApis(requestChannel: RequestChannel,
                brokerId: Int,
                clusterId: String,
                advertisedHostAndPort: () => (String, Int),
                metadataCache: K2MetadataCache,
                controllerApis: K2ControllerApis,
                partitionHandler: ClientPartitionHandler,
                quotas: QuotaManagers,
                time: Time) extends Logging {
  // Set in the constructor so every message this class logs carries the broker id, e.g.
  // "[KafkaApis-1] " for broker 1.
  this.logIdent = s"[KafkaApis-$brokerId] "

  /**
   * These are the APIs advertised in ApiVersions. Every key here is also a case in handle, so a
   * client that follows this list always reaches a handler.
   */
  val handledApis: Seq[ApiKeys] = Seq(ApiKeys.API_VERSIONS, ApiKeys.METADATA, ApiKeys.CREATE_TOPICS, ApiKeys.DELETE_TOPICS,
    ApiKeys.CREATE_PARTITIONS, ApiKeys.ALTER_CONFIGS, ApiKeys.INCREMENTAL_ALTER_CONFIGS, ApiKeys.PRODUCE, ApiKeys.FETCH,
    ApiKeys.LIST_OFFSETS, ApiKeys.OFFSET_FOR_LEADER_EPOCH, ApiKeys.DELETE_RECORDS)

  /**
   * A handler that throws answers its request with the error; an unsupported operation as UNSUPPORTED_VERSION.
   */
  def handle(request: RequestChannel.Request): Unit = {
    try {
      request.header.apiKey match {
        case ApiKeys.API_VERSIONS => handleApiVersions(request)
        case ApiKeys.METADATA => handleMetadata(request)
        case ApiKeys.CREATE_TOPICS => controllerApis.handleCreateTopicsRequest(request)
        case ApiKeys.DELETE_TOPICS => controllerApis.handleDeleteTopicsRequest(request)
        case ApiKeys.CREATE_PARTITIONS => controllerApis.handleCreatePartitionsRequest(request)
        case ApiKeys.ALTER_CONFIGS => controllerApis.handleLegacyAlterConfigsRequest(request)
        case ApiKeys.INCREMENTAL_ALTER_CONFIGS => controllerApis.handleIncrementalAlterConfigsRequest(request)
        case ApiKeys.PRODUCE => handleProduce(request)
        case ApiKeys.FETCH => handleFetch(request)
        case ApiKeys.LIST_OFFSETS => handleListOffsets(request)
        case ApiKeys.OFFSET_FOR_LEADER_EPOCH => handleOffsetForLeaderEpoch(request)
        case ApiKeys.DELETE_RECORDS => handleDeleteRecords(request)
        // Thrown rather than answered here, so the catch below builds the request's own error
        // response carrying UNSUPPORTED_VERSION.
        case apiKey => throw new UnsupportedVersionException(s"$apiKey is not supported by this broker")
      }
    } catch {
      // Throwable is caught, not only Exception, so a request whose handler fails still gets an
      // error answer and a warning in the log.
      case e: Throwable =>
        val error = e match {
          // An UnsupportedOperationException is rewrapped so the client sees UNSUPPORTED_VERSION;
          // any other throwable keeps its own error code.
          case unsupported: UnsupportedOperationException => new UnsupportedVersionException(unsupported.getMessage, unsupported)
          case other => other
        }
        warn(s"Error handling $request: ${error.getMessage}")
        // The error response is built for the request's own type with a throttle time of 0, so
        // failures are not charged against any quota.
        requestChannel.sendResponse(request, request.body[AbstractRequest].getErrorResponse(0, error))
    }
  }

  /**
   * Whether the client waits for a response: a produce with acks=0 gets none.
   */
  def expectsResponse(request: RequestChannel.Request): Boolean =
    // Every API other than PRODUCE expects a response; a produce with acks 1 or -1 expects one,
    // and one with acks 0 does not.
    request.header.apiKey != ApiKeys.PRODUCE || request.body[ProduceRequest].acks != 0

  private def handleApiVersions(request: RequestChannel.Request): Unit = {
    val apiVersionsRequest = request.body[ApiVersionsRequest]
    // A client that sends a newer ApiVersions version than this broker parses gets
    // UNSUPPORTED_VERSION, so it can retry with an older version.
    if (apiVersionsRequest.hasUnsupportedRequestVersion) {
      requestChannel.sendResponse(request, apiVersionsRequest.getErrorResponse(0, Errors.UNSUPPORTED_VERSION.exception))
    } else {
      val apiVersions = new ApiVersionCollection()
      // Each handled key is offered from the oldest to the latest version the client library
      // knows, with no narrower per-key range kept here.
      handledApis.foreach(apiKey => apiVersions.add(new ApiVersion().setApiKey(apiKey.id)
        .setMinVersion(apiKey.oldestVersion).setMaxVersion(apiKey.latestVersion)))
      requestChannel.sendResponse(request, new ApiVersionsResponse(new ApiVersionsResponseData().setApiKeys(apiVersions)))
    }
  }

  /**
   * This broker is the only broker and the controller; the topics, their ids and the broker of each partition come
   * from the metadata cache.
   */
  private def handleMetadata(request: RequestChannel.Request): Unit = {
    val metadataRequest = request.body[MetadataRequest]
    val cachedNames = metadataCache.topicIdsToNames()
    // For an all-topics request, every cached name is listed with the zero id. Otherwise each
    // requested topic keeps whichever of its name or id the client set.
    val requested = if (metadataRequest.isAllTopics) cachedNames.values.asScala.toSeq.map(name => (name, Uuid.ZERO_UUID))
    else metadataRequest.data.topics.asScala.toSeq.map(topic => (topic.name, topic.topicId))
    val topics = new MetadataResponseData.MetadataResponseTopicCollection()
    requested.foreach { case (requestedName, requestedId) =>
      // A topic requested by id alone has a null name and takes its name from the cache. An id the
      // cache lacks leaves the name null.
      val name = Option(requestedName).getOrElse(cachedNames.get(requestedId))
      // The id is always looked up from the name, so a cached name wins over a different id the
      // client sent.
      val topicId = Option(name).flatMap(metadataCache.topicId)
      val topic = new MetadataResponseTopic().setName(name).setTopicId(topicId.getOrElse(requestedId))
      topicId match {
        // A null name means the id was not found, which gives UNKNOWN_TOPIC_ID. A name with no
        // cached id gives UNKNOWN_TOPIC_OR_PARTITION. In both cases the topic carries the
        // requested id and no partitions.
        case None => topic.setErrorCode((if (name == null) Errors.UNKNOWN_TOPIC_ID else Errors.UNKNOWN_TOPIC_OR_PARTITION).code)
        case Some(id) =>
          // The partition index is the position in the cache's list. For example, leaders [1, 1,
          // 1] give partitions 0 to 2, each led by broker 1 at epoch 0, with that broker as the
          // only replica and in-sync replica.
          metadataCache.partitionLeaders(id).asScala.zipWithIndex.foreach { case (leader, partition) =>
            topic.partitions.add(new MetadataResponsePartition().setPartitionIndex(partition).setLeaderId(leader)
              .setLeaderEpoch(0).setReplicaNodes(util.List.of(leader)).setIsrNodes(util.List.of(leader)))
          }
      }
      topics.add(topic)
    }
    // The host and port are read through the function on every request rather than being fixed
    // when the object is built.
    val (host, port) = advertisedHostAndPort()
    val brokers = new MetadataResponseData.MetadataResponseBrokerCollection()
    // Only this broker is listed, and it is also named the controller below, so clients send all
    // their requests here.
    brokers.add(new MetadataResponseBroker().setNodeId(brokerId).setHost(host).setPort(port))
    requestChannel.sendResponse(request, new MetadataResponse(new MetadataResponseData().setBrokers(brokers)
      .setClusterId(clusterId).setControllerId(brokerId).setTopics(topics), request.header.apiVersion))
  }

  private def handleProduce(request: RequestChannel.Request): Unit = {
    val produceRequest = request.body[ProduceRequest]
    // Partitions of cached topics go to the handler keyed by id. The rest get their error here and
    // are merged into whatever the handler answers.
    val entriesPerPartition = mutable.Map[TopicIdPartition, MemoryRecords]()
    val unknownTopicResponses = mutable.Map[TopicPartition, ProduceResponse.PartitionResponse]()
    var bytes = 0
    produceRequest.data.topicData.forEach(topic => topic.partitionData.forEach { partition =>
      // Records that are not MemoryRecords throw a ClassCastException here, and handle's catch
      // answers it. The byte count includes partitions of unknown topics.
      val records = partition.records.asInstanceOf[MemoryRecords]
      bytes += records.sizeInBytes
      metadataCache.topicId(topic.name) match {
        case Some(id) => entriesPerPartition.put(new TopicIdPartition(id, partition.index, topic.name), records)
        case None => unknownTopicResponses.put(new TopicPartition(topic.name, partition.index),
          new ProduceResponse.PartitionResponse(Errors.UNKNOWN_TOPIC_OR_PARTITION))
      }
    })
    // Bytes are recorded against the produce quota before the write is attempted, and the throttle
    // time is fixed here for the response.
    val throttleTimeMs = quotas.produce.recordAndGetThrottleTimeMs(request.context.principal, request.header.clientId, bytes, time.milliseconds)

    def sendResponse(responses: collection.Map[TopicPartition, ProduceResponse.PartitionResponse]): Unit =
      // With acks 0 nothing is sent, whatever the handler reports, because the client reads no
      // response.
      if (produceRequest.acks != 0) {
        requestChannel.sendResponse(request, new ProduceResponse((responses ++ unknownTopicResponses).asJava, throttleTimeMs))
      }

    // When no topic is known, including an empty request, the handler is skipped and the response
    // holds only the unknown-topic errors.
    if (entriesPerPartition.isEmpty) sendResponse(Map.empty)
    else partitionHandler.produceRecords(produceRequest.timeout, produceRequest.acks, internalTopicsAllowed = false,
      produceRequest.transactionalId, entriesPerPartition, sendResponse, () => (), _ => (), RequestLocal.NoCaching,
      TransactionSupportedOperation.DefaultError)
  }

  private def handleFetch(request: RequestChannel.Request): Unit = {
    val fetchRequest = request.body[FetchRequest]
    // fetchData resolves topic ids to names with the cache's map. Only each partition's fetch
    // offset and max bytes are passed on; its other fields are dropped.
    val fetchInfos = fetchRequest.fetchData(metadataCache.topicIdsToNames()).asScala.toSeq.map { case (topicIdPartition, data) =>
      (topicIdPartition, PartitionFetchMetadata(data.fetchOffset, data.maxBytes))
    }
    // No quota limits the read itself; the callback records the bytes against the fetch quota
    // after the data is read.
    partitionHandler.fetchMessages(new FetchParams(fetchRequest.maxBytes), fetchInfos, UnboundedQuota, { fetched =>
      // A LinkedHashMap keeps the partitions in the order the handler returned them.
      val responseData = new util.LinkedHashMap[TopicIdPartition, FetchResponseData.PartitionData]()
      fetched.foreach { case (topicIdPartition, data) =>
        // A missing last stable offset falls back to the high watermark.
        responseData.put(topicIdPartition, new FetchResponseData.PartitionData().setPartitionIndex(topicIdPartition.partition)
          .setErrorCode(data.error.code).setHighWatermark(data.highWatermark).setLogStartOffset(data.logStartOffset)
          .setLastStableOffset(data.lastStableOffset.orElse(data.highWatermark)).setRecords(data.records))
      }
      // Bytes are summed over all returned partitions. For example, 1000 and 500 bytes record 1500
      // against the client's fetch quota.
      val bytes = fetched.map(_._2.records.sizeInBytes).sum
      val throttleTimeMs = quotas.fetch.recordAndGetThrottleTimeMs(request.context.principal, request.header.clientId, bytes, time.milliseconds)
      // INVALID_SESSION_ID answers each fetch as a full, sessionless one.
      requestChannel.sendResponse(request, FetchResponse.of(Errors.NONE, throttleTimeMs, FetchMetadata.INVALID_SESSION_ID, responseData))
    }, fetchPartitionPruningEnabled = false)
  }

  private def handleListOffsets(request: RequestChannel.Request): Unit = {
    val listOffsetsRequest = request.body[ListOffsetsRequest]
    val partitions = listOffsetsRequest.topics.asScala.toSeq.flatMap(topic => topic.partitions.asScala.map(partition =>
      (new TopicPartition(topic.name, partition.partitionIndex), partition)))

    def response(partitionResponses: Seq[(TopicPartition, ListOffsetsPartitionResponse)]): ListOffsetsResponse = {
      // groupBy keeps no order, so topics can come back in any order, while partitions keep their
      // request order within each topic.
      val topics = partitionResponses.groupBy(_._1.topic).map { case (topic, responses) =>
        new ListOffsetsTopicResponse().setName(topic).setPartitions(responses.map(_._2).asJava)
      }
      new ListOffsetsResponse(new ListOffsetsResponseData().setTopics(topics.toList.asJava))
    }

    // Version 0 asks the handler for up to maxNumOffsets old-style offsets per partition, by topic
    // name, with no id lookup.
    if (request.header.apiVersion == 0) {
      requestChannel.sendResponse(request, response(partitions.map { case (topicPartition, partition) =>
        val offsets = partitionHandler.legacyFetchOffsetsForTimestamp(topicPartition, partition.timestamp,
          partition.maxNumOffsets, isFromConsumer = true, fetchOnlyFromLeader = true)
        (topicPartition, new ListOffsetsPartitionResponse().setPartitionIndex(topicPartition.partition)
          .setOldStyleOffsets(offsets.map(Long.box).asJava))
      }))
      // Returns here so the path for version 1 and later does not send a second response.
      return
    }
    // Only partitions of cached topics are looked up. A current leader epoch below 0, e.g. -1,
    // becomes None. A partition listed twice keeps its last entry in this map.
    val lookupMetadata = partitions.flatMap { case (topicPartition, partition) =>
      metadataCache.topicId(topicPartition.topic).map(id => new TopicIdPartition(id, topicPartition) ->
        (Option(partition.currentLeaderEpoch).filter(_ >= 0).map(_.intValue), partition.timestamp))
    }.toMap
    partitionHandler.fetchOffsetsForTimestamps(lookupMetadata, Some(listOffsetsRequest.isolationLevel), fetchOnlyFromLeader = true, { found =>
      // The response follows the request's partitions. A topic the cache lacks, or a partition
      // found with no offset, gets UNKNOWN_TOPIC_OR_PARTITION, no timestamp and offset -1.
      requestChannel.sendResponse(request, response(partitions.map { case (topicPartition, _) =>
        val partitionResponse = new ListOffsetsPartitionResponse().setPartitionIndex(topicPartition.partition)
        found.get(topicPartition).flatten match {
          case Some(offset) => partitionResponse.setErrorCode(offset.error.code).setTimestamp(offset.timestamp)
            .setOffset(offset.offset).setLeaderEpoch(offset.leaderEpoch.orElse(RecordBatch.NO_PARTITION_LEADER_EPOCH))
          case None => partitionResponse.setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code)
            .setTimestamp(RecordBatch.NO_TIMESTAMP).setOffset(-1L)
        }
        (topicPartition, partitionResponse)
      }))
    }, delayMs = 0)
  }

  private def handleOffsetForLeaderEpoch(request: RequestChannel.Request): Unit = {
    val topics = request.body[OffsetsForLeaderEpochRequest].data.topics.asScala.toSeq
    // Topics are split by whether the cache knows their name. Unknown ones get
    // UNKNOWN_TOPIC_OR_PARTITION on every partition, and these results are appended after the
    // handler's.
    val (known, unknown) = topics.partition(topic => metadataCache.topicId(topic.topic).isDefined)
    val unknownResults = unknown.map { topic =>
      val result = new OffsetForLeaderTopicResult().setTopic(topic.topic)
      topic.partitions.forEach(partition => result.partitions.add(new EpochEndOffset().setPartition(partition.partition)
        .setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code)))
      result
    }

    def sendResponse(results: collection.Seq[OffsetForLeaderTopicResult]): Unit = {
      val collection = new OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResultCollection()
      (results ++ unknownResults).foreach(collection.add)
      requestChannel.sendResponse(request, new OffsetsForLeaderEpochResponse(new OffsetForLeaderEpochResponseData().setTopics(collection)))
    }

    // With no known topic the handler is skipped, and the response holds only the unknown-topic
    // results.
    if (known.isEmpty) sendResponse(Seq.empty)
    else partitionHandler.lastOffsetForLeaderEpoch(
      known.map((topic: OffsetForLeaderEpochRequestData.OffsetForLeaderTopic) => (metadataCache.topicId(topic.topic).get, topic)), sendResponse)
  }

  private def handleDeleteRecords(request: RequestChannel.Request): Unit = {
    val deleteRecordsRequest = request.body[DeleteRecordsRequest]
    // Partitions are keyed by topic name with no cache lookup. A partition listed twice keeps its
    // last offset.
    val offsets = deleteRecordsRequest.data.topics.asScala.flatMap(topic => topic.partitions.asScala.map(partition =>
      new TopicPartition(topic.name, partition.partitionIndex) -> partition.offset)).toMap
    partitionHandler.deleteRecords(deleteRecordsRequest.data.timeoutMs, offsets, results => {
      val response = new DeleteRecordsResponseData()
      // The handler's results are grouped into one result per topic, in no fixed topic order.
      results.groupBy(_._1.topic).foreach { case (topic, partitions) =>
        val topicResult = new DeleteRecordsResponseData.DeleteRecordsTopicResult().setName(topic)
        partitions.foreach(partition => topicResult.partitions.add(partition._2))
        response.topics.add(topicResult)
      }
      requestChannel.sendResponse(request, new DeleteRecordsResponse(response))
    })
  }
}
