/*
 * Handles create-topics, incremental and legacy alter-configs, delete-topics and create-partitions
 * requests by checking the shape of each entry, authorizing it, passing the entries that survive
 * to K2ControllerHandler and building a per-topic response. Each handler first gathers errors in a
 * per-topic map or response list, where checks run in a fixed order and the earliest failure wins.
 * The controller calls return futures whose completion runs on the given executor, and that
 * completion sends the response through RequestHandlerHelper with throttling. Delete-topics and
 * create-partitions first fetch K2 topic metadata and then validate against it, so they chain two
 * asynchronous calls. ClusterAuthorizer caches one cluster-level check per request, and a
 * cluster-level grant lets the per-topic ACL checks be skipped.
 */
package kafka.server

import io.confluent.k2.kafka.{K2ControllerHandler, K2TopicMetadata}
import io.confluent.k2.kafka.K2TopicMetadata.K2TopicLifecycleState
import io.confluent.kafka.multitenant.MultiTenantPrincipal
import kafka.network.RequestChannel
import kafka.server.QuotaFactory.QuotaManagers
import kafka.utils.Logging
import org.apache.kafka.clients.admin.{AlterConfigOp, ConfigEntry}
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.acl.AclOperation
import org.apache.kafka.common.acl.AclOperation.{ALTER, ALTER_CONFIGS, CREATE, DELETE, DESCRIBE, DESCRIBE_CONFIGS}
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.errors.{InvalidRequestException, TopicDeletionDisabledException}
import org.apache.kafka.common.internals.Topic
import org.apache.kafka.common.message.CreatePartitionsResponseData.CreatePartitionsTopicResult
import org.apache.kafka.common.message.CreateTopicsRequestData.CreatableTopicCollection
import org.apache.kafka.common.message.CreateTopicsResponseData.{CreatableTopicResult, CreatableTopicResultCollection}
import org.apache.kafka.common.message.IncrementalAlterConfigsResponseData.{AlterConfigsResourceResponse => IAlterConfigsResourceResponse}
import org.apache.kafka.common.message.AlterConfigsResponseData.{AlterConfigsResourceResponse => LAlterConfigsResourceResponse}
import org.apache.kafka.common.message.DeleteTopicsResponseData.{DeletableTopicResult, DeletableTopicResultCollection}
import org.apache.kafka.common.message.{AlterConfigsRequestData, AlterConfigsResponseData, CreatePartitionsRequestData, CreatePartitionsResponseData, CreateTopicsResponseData, DeleteTopicsRequestData, DeleteTopicsResponseData, IncrementalAlterConfigsRequestData, IncrementalAlterConfigsResponseData}
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.{AlterConfigsRequest, AlterConfigsResponse, ApiError, CreatePartitionsRequest, CreatePartitionsResponse, CreateTopicsRequest, CreateTopicsResponse, RequestContext, IncrementalAlterConfigsRequest, IncrementalAlterConfigsResponse, DeleteTopicsRequest, DeleteTopicsResponse}
import org.apache.kafka.common.resource.{Resource, ResourceType}
import org.apache.kafka.common.utils.{Time, Utils}
import org.apache.kafka.server.authorizer.Authorizer

import java.util
import java.util.concurrent.Executor
import scala.collection.Set
import scala.jdk.CollectionConverters._

/**
 * Handler for requests to controller APIs when using the K2 controller.
 */
class K2ControllerApis(
  requestChannel: RequestChannel,
  brokerId: Int,
  config: KafkaConfig,
  authorizer: Option[Authorizer],
  quotas: QuotaManagers,
  time: Time,
  controllerRequestHandler: K2ControllerHandler,
  executor: Executor,
) extends Logging {

  // Prefixes every log line with the broker id; for broker 3 the prefix is "[K2ControllerApis-3]
  // ".
  this.logIdent = "[K2ControllerApis-%d] ".format(brokerId)
  /**
   * Every handler sends its response through this helper, so throttling is applied the same way on
   * success and failure paths.
   */
  val requestHelper = new RequestHandlerHelper(requestChannel, quotas, time)
  /**
   * Wraps the optional authorizer; it is used for both topic-level and cluster-level checks,
   * including inside ClusterAuthorizer.
   */
  val authHelper = new AuthHelper(authorizer)

  /**
    * Record a potential new error in the map of errors, but only if there isn't already an error recorded for the
    * topic. This method is used when we are validating a batch of requests for the same topic, but we detect multiple
    * potential errors. We should report the first error we see, regardless of whether subsequent validations produce
    * different errors, so we only record the first error, and this method ensures we don't overwrite a previously
    * recorded error.
    *
    * @param firstErrorByTopic - A map of first errors we have already detected, by topic
    * @param affectedTopics - A collection of topic names for the topics we have just determined to have potential
    *                       errors. They may be existing topics or nonexistent topics.
    * @param errorDeterminationSupplier - A function to determine what error to report for the affectedTopics.
    */
  private def recordNewErrors(
    firstErrorByTopic: util.Map[String, ErrorDetermination],
    affectedTopics: Set[String],
    errorDeterminationSupplier: () => ErrorDetermination): Unit = {
    // The supplier runs only when some topic is affected, so no message is built for an empty set.
    // Example: the map holds a -> X, the affected set is {a, b} and the new error is Y; a keeps X
    // and b gets Y, because putIfAbsent never replaces an entry.
    if (affectedTopics.nonEmpty) {
      val errorDetermination = errorDeterminationSupplier.apply()
      affectedTopics.foreach(topic => firstErrorByTopic.putIfAbsent(topic, errorDetermination))
    }
  }

  /**
   * Validates the whole batch into firstErrorByTopic, authorizes what is left, sends the rest to
   * the controller and merges its answer into results that were filled in beforehand. The order of
   * the recordNewErrors calls sets precedence: reserved name, mirror link, duplicate name, manual
   * assignments, then replication factor.
   */
  def handleCreateTopicsRequest(request: RequestChannel.Request): Unit = {
    val createTopicsRequest = request.body[CreateTopicsRequest]
    val topics = createTopicsRequest.data.topics().asScala
    val topicNameSet = topics.map(_.name).toSet
    val validateOnly = createTopicsRequest.data.validateOnly
    // Maps a topic name to the first error found for it. A name present here is never sent to the
    // controller.
    val firstErrorByTopic = new util.HashMap[String, ErrorDetermination]

    // Forbidden topic names are checked first, so their error takes precedence over all later validation errors,
    // including a duplicated topic name.
    recordNewErrors(
      firstErrorByTopic,
      Set(Topic.CLUSTER_METADATA_TOPIC_NAME),
      () => ErrorDetermination(Errors.INVALID_REQUEST.code, s"Cannot create a topic with name ${Topic.CLUSTER_METADATA_TOPIC_NAME}.")
    )

    // K2 doesn't support mirror topics.
    val mirroredTopicsUnsupportedInK2 = topics.filter{
      // A null or empty link name marks an ordinary topic; any other value rejects the topic.
      topic => topic.linkName() != null && !topic.linkName().isEmpty
    }.map(topic => topic.name()).toSet
    recordNewErrors(
      firstErrorByTopic,
      mirroredTopicsUnsupportedInK2,
      () => ErrorDetermination(Errors.INVALID_REQUEST.code, s"Mirror topics are not supported.")
    )

    // A request must not contain multiple entries for the same topic.
    val duplicatedTopicNames = topics.filter(topic => topicNameSet.contains(topic.name))
      .groupBy(_.name)
      .filter(_._2.size > 1)
      .keySet
    // All entries sharing a duplicated name get this error, so none of them is created.
    recordNewErrors(
      firstErrorByTopic,
      duplicatedTopicNames,
      () => ErrorDetermination(Errors.INVALID_REQUEST.code, "Found multiple entries for this topic.")
    )

    // Manual partition assignments (except for the healthcheck tenant) and explicit replication factors that do not
    // match the server-side default are not supported.
    val healthcheckTenant =
      // Only a MultiTenantPrincipal can be the healthcheck tenant; any other principal type counts
      // as not healthcheck.
      request.context.principal match {
        case multiTenantPrincipal: MultiTenantPrincipal =>
          multiTenantPrincipal.tenantMetadata().isHealthcheckTenant
        case _ =>
          false
      }
    // The healthcheck tenant may send manual assignments. getFilteredBy also drops its topic
    // configs later.
    if (!healthcheckTenant) {
      val manualPartitionAssignmentsUnsupportedInK2 = topics
        .filter(t => t.assignments != null && !t.assignments.isEmpty)
        .map(topic => topic.name())
        .toSet
      recordNewErrors(
        firstErrorByTopic,
        manualPartitionAssignmentsUnsupportedInK2,
        () => ErrorDetermination(Errors.INVALID_REQUEST.code(), "Manual partition assignments are not supported.")
      )
    }
    // A replication factor of -1 means "use the default" and is accepted. With a default of 3,
    // values 3 and -1 pass and 2 is rejected.
    val nonStandardReplicationFactorUnsupportedInK2 = topics.filter(
      topic => topic.replicationFactor() != -1 && topic.replicationFactor() != config.defaultReplicationFactor
    ).map(topic => topic.name()).toSet
    recordNewErrors(
      firstErrorByTopic,
      nonStandardReplicationFactorUnsupportedInK2,
      () => ErrorDetermination(Errors.INVALID_REQUEST.code, "Explicit replication factors that do not match the default value of " + config.defaultReplicationFactor + " are not supported.")
    )

    // The topic count is only a capacity hint; the collection is filled by
    // authorizeAndPopulateTentativeResults.
    val results = new CreatableTopicResultCollection(createTopicsRequest.data.topics.size)

    // For each topic, verify that the user is authorized to create the topic
    // and populate an initial result to be returned in the response. The
    // response will be updated as we continue processing the request.
    val topicNamesToTryToCreate = authorizeAndPopulateTentativeResults(
      request.context,
      createTopicsRequest,
      firstErrorByTopic,
      results,
    )

    // The remaining topics are created through the K2 topic metadata store.
    val maybeTopicsToCreate = if (topicNamesToTryToCreate.isEmpty) {
      // With nothing to create, no controller call is made, and the response carries only the
      // tentative results.
      None
    } else {
      // Copies the remaining entries, filling in default partition counts, so the request object
      // itself is left unchanged.
      Some(getFilteredBy(createTopicsRequest, topicNamesToTryToCreate, healthcheckTenant))
    }

    // Runs after the controller answers, or right away with an empty collection. For each topic in
    // createResult, it overwrites the matching tentative entry; topics not in createResult keep
    // their tentative error or success. A non-null throwable replaces the controller's error code
    // and message with the exception's.
    def sendResponse(createResult: CreatableTopicResultCollection, throwable: Throwable): Unit = {
      info(s"Processed CreateTopicsRequest $createTopicsRequest via K2 topic metadata store. result: $createResult throwable: $throwable")

      createResult.stream.forEach(creatableTopicResult => {
        // Looks up by name; every name sent to the controller came from the request, so a
        // tentative entry already exists for it.
        val originalResultForTopic = results.find(creatableTopicResult.name)
        originalResultForTopic.setErrorCode(if (throwable == null) {
          creatableTopicResult.errorCode
        } else {
          Errors.forException(throwable).code()
        }).setErrorMessage(if (throwable == null) {
          creatableTopicResult.errorMessage
        } else {
          throwable.getMessage
        })

        // The choice between -1 values and real ones depends on the controller's own error code.
        // On an error, partitions and replication factor become -1 and the config error code is
        // reset to NONE.
        val errored = creatableTopicResult.errorCode() != Errors.NONE.code()

        originalResultForTopic
          .setTopicId(creatableTopicResult.topicId())
          .setNumPartitions(
            if (errored) {
              -1
            } else {
              creatableTopicResult.numPartitions
            })
          .setReplicationFactor(
            if (errored) {
              (-1).toShort
            } else {
              creatableTopicResult.replicationFactor
            })
          .setConfigs(creatableTopicResult.configs)
          .setTopicConfigErrorCode(
            if (errored) {
              Errors.NONE.code
            } else {
              creatableTopicResult.topicConfigErrorCode
            })
      })

      // The response is built from results, which holds an entry for every request topic, not only
      // the ones the controller handled.
      val response = new CreateTopicsResponse(new CreateTopicsResponseData()
        .setTopics(results))

      trace(s"Sending create topics response $response for correlation id ${request.header.correlationId} to client ${request.header.clientId}.")
      // The response is built before this call; the lambda ignores the throttle time argument and
      // returns the same object.
      requestHelper.sendResponseMaybeThrottle(request, _ => response)
    }

    maybeTopicsToCreate match {
      // The DESCRIBE_CONFIGS filter decides for which new topics the controller returns configs.
      // Denial is not logged because it only hides configs and does not fail the creation.
      case Some(topicsToCreate) =>
        // Names of the topics to create whose configs the caller is authorized to describe.
        val topicsAuthorizedForDescribeConfigs = authHelper.filterByAuthorized(
          request.context,
          DESCRIBE_CONFIGS,
          ResourceType.TOPIC,
          topicsToCreate.asScala.map(_.name()),
          logIfDenied = false)(identity)

        // Make the create topic request with all of the new topics and the filtered set to describe in the response.
        controllerRequestHandler.createTopics(topicsToCreate, topicsAuthorizedForDescribeConfigs.asJava, validateOnly)
          .whenCompleteAsyncRaw((createResult, throwable) => sendResponse(createResult, throwable), executor)
      // An empty collection with a null throwable leaves every tentative result as it is.
      case None =>
        // No topics to create. Simply send response with the errors.
        sendResponse(new CreateTopicsResponseData.CreatableTopicResultCollection(), null)
    }
  }

  /**
   * Handles only topic resources. Each resource goes through duplicate, key, value and
   * ALTER_CONFIGS checks, and the authorized ones are sent to alterTopicConfigs as operation sets.
   * The response lists every request resource in request order.
   */
  def handleIncrementalAlterConfigsRequest(request: RequestChannel.Request): Unit = {
    val alterConfigsRequest = request.body[IncrementalAlterConfigsRequest]
    val resources = alterConfigsRequest.data.resources
    // One non-topic resource rejects the whole request by throwing, before any per-resource error
    // is recorded.
    if (resources.stream().anyMatch(resource => {
      ConfigResource.Type.forId(resource.resourceType()) != ConfigResource.Type.TOPIC
    })) {
      throw new InvalidRequestException(
        "Cannot alter configs for Freight topics and non-topic entities in the same RPC")
    }

    // An empty list passes the anyMatch check above, since anyMatch is false on an empty stream,
    // so it has to be rejected here.
    if (resources.isEmpty) {
      throw new InvalidRequestException("Must specify at least one entity when altering configs")
    }

    val firstErrorByTopic =
      new util.HashMap[String, ErrorDetermination]

    // Grouping is by resource name only. For example, two entries for "t" both get the error and
    // neither is altered, while the response still lists both.
    val duplicatedTopicNames = resources.asScala.groupBy(_.resourceName).filter(_._2.size > 1).keySet
    recordNewErrors(
      firstErrorByTopic,
      duplicatedTopicNames,
      () => ErrorDetermination(Errors.INVALID_REQUEST.code, "Each resource must appear at most once.")
    )
    val authorized = scala.collection.mutable.ArrayBuffer[IncrementalAlterConfigsRequestData.AlterConfigsResource]()

    // Checks run in order: empty key, repeated key, null value on a non-DELETE operation, then
    // authorization. The first failure is stored with put, and resources already rejected as
    // duplicates are skipped by the filter.
    resources
      .asScala
      .filter(resource => !firstErrorByTopic.containsKey(resource.resourceName))
      .foreach(resource => {
        val topicName = resource.resourceName
        if (resource.configs.asScala.exists(alterableConfig => alterableConfig.name == null || alterableConfig.name.isEmpty)) {
          firstErrorByTopic.put(topicName, ErrorDetermination(Errors.INVALID_REQUEST.code, "Empty or null value not supported for config key."))
        } else if (ConfigAdminManager.containsDuplicates(resource.configs.asScala.map(alterableConfig => alterableConfig.name))) {
          firstErrorByTopic.put(topicName, ErrorDetermination(Errors.INVALID_REQUEST.code, "Error due to duplicate config keys."))
        } else if (resource.configs.asScala.exists(alterableConfig => alterableConfig.configOperation != AlterConfigOp.OpType.DELETE.id && alterableConfig.value == null)) {
          firstErrorByTopic.put(topicName, ErrorDetermination(Errors.INVALID_REQUEST.code, "Null value not supported for config update."))
        } else if (!authHelper.authorize(request.context, ALTER_CONFIGS, ResourceType.TOPIC, topicName)) {
          firstErrorByTopic.put(topicName, ErrorDetermination(Errors.TOPIC_AUTHORIZATION_FAILED.code, "Authorization failed."))
        } else {
          authorized.append(resource)
        }
      })

    // Builds one AlterConfigOp per entry, with the operation type decoded from its id. Keys are
    // already unique at this point, so the set conversion does not merge distinct keys.
    def getAlterConfigOps(configs: IncrementalAlterConfigsRequestData.AlterableConfigCollection): util.Collection[AlterConfigOp] = {
      configs.asScala.map(alterableConfig => {
        new AlterConfigOp(new ConfigEntry(alterableConfig.name(), alterableConfig.value()),
          AlterConfigOp.OpType.forId(alterableConfig.configOperation()))
      }).toSet.asJava
    }

    // Builds one response per request resource. A recorded error wins over everything else;
    // otherwise the controller's result for that name is used, and a non-null throwable overrides
    // it for every resource that has no recorded error.
    def sendResponse(alterResults: util.Map[String, ApiError], throwable: Throwable): Unit = {
      info(s"Processed IncrementalAlterConfigsRequest $alterConfigsRequest via K2 topic metadata store. result: $alterResults throwable: $throwable")

      val results = resources.asScala.map(resource => {
        val topicName = resource.resourceName
        Option(firstErrorByTopic.get(topicName)) match {
          case Some(errorDetermination) =>
            new IAlterConfigsResourceResponse()
              .setResourceType(ConfigResource.Type.TOPIC.id)
              .setResourceName(topicName)
              .setErrorCode(errorDetermination.errorCode)
              .setErrorMessage(errorDetermination.errorMessage)
          case None =>
            val alterResult = alterResults.get(topicName)
            new IAlterConfigsResourceResponse()
              .setResourceType(ConfigResource.Type.TOPIC.id)
              .setResourceName(topicName)
              .setErrorCode(if (throwable == null) alterResult.error().code() else Errors.forException(throwable).code())
              .setErrorMessage(if (throwable == null) alterResult.error().message() else throwable.getMessage)
        }
      }).toList.asJava

      val response = new IncrementalAlterConfigsResponse(new IncrementalAlterConfigsResponseData())
      response.data.setResponses(results)

      trace(s"Sending incremental alter configs response $response for correlation id ${request.header.correlationId} to client ${request.header.clientId}.")
      requestHelper.sendResponseMaybeThrottle(request, _ => response)
    }

    // When nothing is authorized, every resource has a recorded error, so the empty result map is
    // never read.
    if (authorized.isEmpty) {
      sendResponse(util.Collections.emptyMap(), null)
    } else {
      // Keys are unique because duplicated names were excluded before authorization.
      val requestsByAuthorizedTopicName = authorized.map(resource => {
        (resource.resourceName, getAlterConfigOps(resource.configs))
      }).toMap.asJava
      // Passes true here, while the legacy handler passes false to the same method.
      controllerRequestHandler.alterTopicConfigs(requestsByAuthorizedTopicName,
        true,
        alterConfigsRequest.data.validateOnly).whenCompleteAsyncRaw(
        (alterResults, throwable) => sendResponse(alterResults, throwable), executor)
    }
  }

  /**
   * Follows the same steps as the incremental handler, but every entry becomes a SET operation, so
   * a null value is rejected for every entry.
   */
  def handleLegacyAlterConfigsRequest(request: RequestChannel.Request): Unit = {
    val alterConfigsRequest = request.body[AlterConfigsRequest]
    val resources = alterConfigsRequest.data.resources
    if (resources.stream().anyMatch(resource => {
      ConfigResource.Type.forId(resource.resourceType()) != ConfigResource.Type.TOPIC
    })) {
      throw new InvalidRequestException(
        "Cannot alter configs for Freight topics and non-topic entities in the same RPC")
    }

    if (resources.isEmpty) {
      throw new InvalidRequestException("Must specify at least one entity when altering configs")
    }

    val firstErrorByTopic =
      new util.HashMap[String, ErrorDetermination]

    val duplicatedTopicNames = resources.asScala.groupBy(_.resourceName).filter(_._2.size > 1).keySet
    recordNewErrors(
      firstErrorByTopic,
      duplicatedTopicNames,
      () => ErrorDetermination(Errors.INVALID_REQUEST.code, "Each resource must appear at most once.")
    )

    val authorized = scala.collection.mutable.ArrayBuffer[AlterConfigsRequestData.AlterConfigsResource]()
    resources
      .asScala
      .filter(resource => !firstErrorByTopic.containsKey(resource.resourceName))
      .foreach(resource => {
        val topicName = resource.resourceName
        if (resource.configs().asScala.exists(alterableConfig => alterableConfig.name() == null || alterableConfig.name.isEmpty)) {
          firstErrorByTopic.put(topicName, ErrorDetermination(Errors.INVALID_REQUEST.code, "Empty or null value not supported for config key."))
        } else if (ConfigAdminManager.containsDuplicates(resource.configs.asScala.map(alterableConfig => alterableConfig.name))) {
          firstErrorByTopic.put(topicName, ErrorDetermination(Errors.INVALID_REQUEST.code, "Error due to duplicate config keys."))
        } else if (resource.configs.asScala.exists(alterableConfig =>alterableConfig.value() == null)){
          firstErrorByTopic.put(topicName, ErrorDetermination(Errors.INVALID_REQUEST.code, "Null value not supported for config update."))
        } else if (!authHelper.authorize(request.context, ALTER_CONFIGS, ResourceType.TOPIC, topicName)) {
          firstErrorByTopic.put(topicName, ErrorDetermination(Errors.TOPIC_AUTHORIZATION_FAILED.code, "Authorization failed."))
        } else {
          authorized.append(resource)
        }
      })

    // Every entry maps to SET, whatever was asked, because the legacy request carries no operation
    // type.
    def getAlterConfigOps(configs: AlterConfigsRequestData.AlterableConfigCollection): util.Collection[AlterConfigOp] = {
      configs.asScala.map(alterableConfig => {
        new AlterConfigOp(new ConfigEntry(alterableConfig.name(), alterableConfig.value()),
          AlterConfigOp.OpType.SET)
      }).toSet.asJava
    }

    def sendResponse(alterResults: util.Map[String, ApiError], throwable: Throwable): Unit = {
      info(s"Processed AlterConfigsRequest $alterConfigsRequest via K2 topic metadata store. result: $alterResults throwable: $throwable")

      val results = resources.asScala.map(resource => {
        val topicName = resource.resourceName
        Option(firstErrorByTopic.get(topicName)) match {
          case Some(errorDetermination) =>
            new LAlterConfigsResourceResponse()
              .setResourceType(ConfigResource.Type.TOPIC.id)
              .setResourceName(topicName)
              .setErrorCode(errorDetermination.errorCode)
              .setErrorMessage(errorDetermination.errorMessage)
          case None =>
            val alterResult = alterResults.get(topicName)
            new LAlterConfigsResourceResponse()
              .setResourceType(ConfigResource.Type.TOPIC.id)
              .setResourceName(topicName)
              .setErrorCode(if (throwable == null) alterResult.error().code() else Errors.forException(throwable).code())
              .setErrorMessage(if (throwable == null) alterResult.error().message() else throwable.getMessage)
        }
      }).toList.asJava

      val response = new AlterConfigsResponse(new AlterConfigsResponseData())
      response.data.setResponses(results)

      trace(s"Sending alter configs response $response for correlation id ${request.header.correlationId} to client ${request.header.clientId}.")
      requestHelper.sendResponseMaybeThrottle(request, _ => response)
    }

    // Built before the emptiness check; an empty map means every resource already has a recorded
    // error.
    val requestsByAuthorizedTopicName = authorized.map(resource => {
      (resource.resourceName, getAlterConfigOps(resource.configs))
    }).toMap.asJava

    if (requestsByAuthorizedTopicName.isEmpty) {
      sendResponse(util.Collections.emptyMap(), null)
    } else {
      // Passes false where the incremental handler passes true.
      controllerRequestHandler.alterTopicConfigs(requestsByAuthorizedTopicName,
        false,
        alterConfigsRequest.data.validateOnly).whenCompleteAsyncRaw(
        (alterResults, throwable) => sendResponse(alterResults, throwable), executor)
    }
  }

  /**
   * Counts names and ids to find entries that appear once, fetches metadata for those, then
   * validates, authorizes and deletes. Each request entry ends with at most one response.
   */
  def handleDeleteTopicsRequest(request: RequestChannel.Request): Unit = {
    // Throws before the body is read, so a disabled deletion rejects the whole request.
    confirmTopicDeletionEnabled(request)

    val deleteTopicsRequest: DeleteTopicsRequest = request.body[DeleteTopicsRequest]
    // Count the occurrences of each non-null topic name and collect the names that are specified exactly once.
    val nonNullTopicNamesToOccurrenceMap = getNonNullTopicNamesToOccurrenceMap(deleteTopicsRequest)
    val nonNullNonRepeatedTopicNames = new util.HashSet[String]()
    // Keeps names that occur exactly once. Names a, a, b give counts {a: 2, b: 1}, so only b is
    // fetched.
    nonNullTopicNamesToOccurrenceMap.entrySet()
      .stream().filter(entry => 1 == entry.getValue).forEach(entry => nonNullNonRepeatedTopicNames.add(entry.getKey))

    // Count the occurrences of each non-zero topic id and collect the ids that are specified exactly once.
    val nonZeroTopicIdsToOccurrenceMap = getNonZeroTopicIdsToOccurrenceMap(deleteTopicsRequest)
    val nonZeroNonRepeatedTopicIds = new util.HashSet[Uuid]()
    // Same filtering for ids; the zero UUID is never counted.
    nonZeroTopicIdsToOccurrenceMap.entrySet()
      .stream().filter(entry => 1 == entry.getValue).forEach(entry => nonZeroNonRepeatedTopicIds.add(entry.getKey))

    // Runs once metadata is fetched, or directly with an empty set when there is nothing to fetch.
    // It validates each entry against ONLINE metadata, authorizes, calls deleteTopics and sends
    // the response.
    def maybeTryToDeleteTopicsAndSendResponse(
      topicMetadataForDeletions: util.Set[K2TopicMetadata],
      throwable: Throwable
    ): Unit = {
      def hasTopicName(topic: DeleteTopicsRequestData.DeleteTopicState): Boolean = {
        topic.name() != null
      }

      def hasTopicId(topic: DeleteTopicsRequestData.DeleteTopicState): Boolean = {
        topic.topicId() != Uuid.ZERO_UUID
      }

      // We will only be deleting topics that are in the ONLINE state
      val topicMetadataByName = topicMetadataForDeletions.asScala
        .filter(k2tm => K2TopicLifecycleState.ONLINE == k2tm.k2TopicLifecycleState())
        .map(k2tm => k2tm.topicName -> k2tm).toMap
      // Both maps hold only ONLINE topics, so an entry for a topic in any other state gets an
      // unknown-topic or unknown-id error.
      val topicMetadataById = topicMetadataForDeletions.asScala
        .filter(k2tm => K2TopicLifecycleState.ONLINE == k2tm.k2TopicLifecycleState())
        .map(k2tm => k2tm.topicId -> k2tm).toMap

      // Collects one result per handled entry. It is a hash set, so the response order does not
      // follow the request order.
      val responses = new util.HashSet[DeletableTopicResult]()

      // The ApiError supplies both the code and the message, so the message follows the error type
      // unless one is given.
      def addResponse(name: String, id: Uuid, error: ApiError): Unit = {
        responses.add(new DeletableTopicResult()
          .setName(name)
          .setTopicId(id)
          .setErrorCode(error.error().code())
          .setErrorMessage(error.message()))
      }

      // Copies the hash set into the response collection and sends it; this is the only way this
      // handler replies.
      def sendResponses(): Unit = {
        val collection = new DeletableTopicResultCollection()
        responses.forEach(response => collection.add(response))
        val responseToSend: DeleteTopicsResponse = new DeleteTopicsResponse(new DeleteTopicsResponseData()
          .setResponses(collection))

        trace(s"Sending delete topics response $responseToSend for correlation id ${request.header.correlationId} to client ${request.header.clientId}.")
        requestHelper.sendResponseMaybeThrottle(request, _ => responseToSend)
      }

      // For providing a useful API, first we should validate the request itself to include only requests
      // for topics that could be valid, and then authorize/delete the ones we can/should service.
      // We separately maintain sets of the name- and id-specifying requests that pass the naive filter for
      // each auth lookup.
      val potentiallyAuthorizeTopicNames = new util.HashSet[String]()
      val potentiallyAuthorizeTopicIds = new util.HashSet[Uuid]()

      // Each entry gets at most one outcome in this loop: neither key, both keys, repeated name,
      // repeated id, unknown topic, or becoming a candidate for authorization.
      deleteTopicsRequest.topics().forEach(topic =>
        // First, fail on any request that did not specify a name XOR id
        if (!hasTopicName(topic) && !hasTopicId(topic)) {
          // No name and the zero id gives an entry with nothing to identify it, so the response
          // carries a null name and the zero id.
          addResponse(null, Uuid.ZERO_UUID,
            new ApiError(Errors.INVALID_REQUEST, "Neither topic name nor id were specified."))
        } else if (hasTopicName(topic) && hasTopicId(topic)) {
          addResponse(topic.name(), topic.topicId(),
            new ApiError(Errors.INVALID_REQUEST, "You may not specify both topic name and topic id."))
          // For name- or id-specifying requests, then fail any repeat name or repeat id as appropriate.
        } else if (hasTopicName(topic) && nonNullTopicNamesToOccurrenceMap.get(topic.name) > 1) {
          // An entry counted more than once gets this error on every copy, and its name was never
          // fetched.
          addResponse(topic.name(), Uuid.ZERO_UUID,
            new ApiError(Errors.INVALID_REQUEST, "Duplicate topic name."))
        } else if (hasTopicId(topic) && nonZeroTopicIdsToOccurrenceMap.get(topic.topicId()) > 1) {
          // A repeated id is reported without a name, since the entry supplied only the id.
          addResponse(null, topic.topicId(),
            new ApiError(Errors.INVALID_REQUEST, "Duplicate topic id."))
          // Add requests for further validation in the next step.
        } else if (hasTopicName(topic)) {
          // If there is not an online topic with that name, report a new-ish error
          if (throwable == null && !topicMetadataByName.contains(topic.name())) {
            // When the metadata fetch failed, this check is skipped, so the entry becomes a
            // candidate and gets the fetch error below.
            addResponse(topic.name(), Uuid.ZERO_UUID,
              new ApiError(Errors.UNKNOWN_TOPIC_OR_PARTITION))
          } else {
            potentiallyAuthorizeTopicNames.add(topic.name())
          }
        } else {
          // If there is not an online topic with that id, report a new-ish error
          if (throwable == null && !topicMetadataById.contains(topic.topicId())) {
            // Same logic as for names: an id with no ONLINE topic is reported here unless the
            // fetch failed.
            addResponse(null, topic.topicId(),
              new ApiError(Errors.UNKNOWN_TOPIC_ID))
          } else {
            potentiallyAuthorizeTopicIds.add(topic.topicId())
          }
        })

      // If an unexpected error occurred during the retrieval of the topic metadata,
      // return that error for all remaining candidate requests.
      if (throwable != null) {
        // Every candidate, whether by name or by id, gets this same error.
        val apiError = ApiError.fromThrowable(throwable)
        potentiallyAuthorizeTopicNames.forEach(topicName =>
          addResponse(topicName, Uuid.ZERO_UUID, apiError))
        potentiallyAuthorizeTopicIds.forEach(topicId =>
          addResponse(null, topicId, apiError))
        // The return stops the authorization and delete steps from running on metadata that could
        // not be fetched.
        info(s"Received exception during processing of DeleteTopicsRequest while retrieving K2 topic metadata for topics: {${String.join(",", topicMetadataForDeletions.toString)}} throwable: $throwable")
        sendResponses()
        return
      }

      // Using the candidate set of requests to delete, authorize and add to list for actual deletion as appropriate
      val clusterAuthorizer = new ClusterAuthorizer(request.context, DELETE)

      // Maps topic id to the partition count passed to deleteTopics. Keying by id means a topic
      // reached by name is stored under its id.
      val authorizedTopicMetadata = new util.HashMap[Uuid, Integer]()
      // A name candidate must pass DESCRIBE and then DELETE on the topic, unless cluster DELETE is
      // granted. Both failures give TOPIC_AUTHORIZATION_FAILED with the zero id, so the id is
      // never revealed.
      potentiallyAuthorizeTopicNames.forEach(topicName => {
        if (clusterAuthorizer.isAuthorized ||
          authHelper.authorize(request.context, DESCRIBE, ResourceType.TOPIC, topicName)) {
          if (clusterAuthorizer.isAuthorized ||
            authHelper.authorize(request.context, DELETE, ResourceType.TOPIC, topicName)) {
            // Safe to index: with a null throwable, a name reaches this set only if it is in
            // topicMetadataByName.
            val topicMetadata = topicMetadataByName(topicName)
            val topicId = topicMetadata.topicId()
            // When the same topic is also requested by id, the name entry gets this error and the
            // topic is not queued here. The id branch below then skips the topic as well.
            if (potentiallyAuthorizeTopicIds.contains(topicId)) {
              addResponse(topicName, topicId,
                new ApiError(Errors.INVALID_REQUEST,
                  "The provided topic name maps to an ID that was already supplied."))
            } else {
              authorizedTopicMetadata.put(topicId, totalRequestedPartitions(topicMetadata))
            }
          } else {
            addResponse(topicName, Uuid.ZERO_UUID,
              new ApiError(Errors.TOPIC_AUTHORIZATION_FAILED))
          }
        } else {
          addResponse(topicName, Uuid.ZERO_UUID,
            new ApiError(Errors.TOPIC_AUTHORIZATION_FAILED))
        }
      })
      // Id candidates follow the same DESCRIBE-then-DELETE order. Indexing topicMetadataById is
      // valid because unknown ids were answered earlier.
      potentiallyAuthorizeTopicIds.forEach(topicId => {
        val topicMetadata = topicMetadataById(topicId)
        val topicName = topicMetadata.topicName()
        if (clusterAuthorizer.isAuthorized ||
          authHelper.authorize(request.context, DESCRIBE, ResourceType.TOPIC, topicName)) {
          if (clusterAuthorizer.isAuthorized ||
            authHelper.authorize(request.context, DELETE, ResourceType.TOPIC, topicName)) {
            // The topic was already handled by the name branch, either rejected or answered there,
            // so it is not queued a second time.
            if (potentiallyAuthorizeTopicNames.contains(topicName)) {
              // Do nothing. We will already have generated a response above.
            } else {
              authorizedTopicMetadata.put(topicId, totalRequestedPartitions(topicMetadata))
            }
          } else {
            // A caller allowed to describe but not delete is told the topic's name together with
            // the error.
            addResponse(topicName, topicId,
              new ApiError(Errors.TOPIC_AUTHORIZATION_FAILED))
          }
        } else {
          // A caller not allowed to describe gets the error with a null name, so the id's topic
          // name is not revealed.
          addResponse(null, topicId,
            new ApiError(Errors.TOPIC_AUTHORIZATION_FAILED))
        }
      })

      // With nothing authorized, the response carries only the errors collected so far.
      if (authorizedTopicMetadata.isEmpty) {
        sendResponses()
      } else {
        // Every queued id gets exactly one response when the delete completes, and then the full
        // response is sent.
        controllerRequestHandler.deleteTopics(authorizedTopicMetadata).whenCompleteAsyncRaw((deleteResult, throwable) => {
          info(s"Processed DeleteTopicsRequest for authorized topics $authorizedTopicMetadata via K2 topic metadata store. result: $deleteResult throwable: $throwable")

          authorizedTopicMetadata.keySet.forEach(topicId => {
            val topicName = topicMetadataById(topicId).topicName
            if (deleteResult.containsKey(topicId)) {
              // For an id present in deleteResult, a non-null throwable overrides the per-topic
              // result.
              val apiError = if (throwable != null) ApiError.fromThrowable(throwable) else deleteResult.get(topicId)
              addResponse(topicName, topicId, apiError)
            } else {
              // An id the controller did not answer is reported as unknown topic instead of being
              // left without a response.
              addResponse(topicName, topicId,
                new ApiError(Errors.UNKNOWN_TOPIC_OR_PARTITION))
              error(s"Missing result for topic: $topicName, topicId: $topicId from controller (should never happen).")
            }
          })
          sendResponses()
        }, executor)
      }
    }

    // If there are no candidate topics to delete, we can return early since there is nothing to do.
    if (nonNullNonRepeatedTopicNames.isEmpty && nonZeroNonRepeatedTopicIds.isEmpty) {
      // With no fetchable candidates, every entry fails one of the shape checks (neither key, both
      // keys, or repeated), so empty metadata and a null throwable are enough.
      maybeTryToDeleteTopicsAndSendResponse(
        util.Collections.emptySet(),
        null)
    } else {
      // Get topic metadata for all topics with a non-repeated, non-null topic name or a non-repeated, non-zero
      // topic id, and delete them if possible.
      controllerRequestHandler.getTopicMetadata(nonNullNonRepeatedTopicNames, nonZeroNonRepeatedTopicIds)
        .whenCompleteAsyncRaw(
        (topicMetadataForDeletions, throwable) => maybeTryToDeleteTopicsAndSendResponse(topicMetadataForDeletions, throwable),
        executor)
    }
  }

  /**
   * Counts each non-zero id. Ids X, X, Y give {X: 2, Y: 1}; the zero UUID is left out, so entries
   * given only by name are not counted.
   */
  private def getNonZeroTopicIdsToOccurrenceMap(deleteTopicsRequest: DeleteTopicsRequest): util.HashMap[Uuid, Integer] = {
    // Count the occurrences of each non-zero topic id.
    val topicIdsToOccurrences = new util.HashMap[Uuid, Integer]
    deleteTopicsRequest.topics().stream()
      .filter(topic => !topic.topicId.equals(Uuid.ZERO_UUID))
      .forEach(topic => topicIdsToOccurrences.put(topic.topicId, 1 + topicIdsToOccurrences.getOrDefault(topic.topicId, 0)))
    topicIdsToOccurrences
  }

  /**
   * Uses the larger of the current count and the last expanded count. For example, 6 and 8 give 8.
   * This value is the count sent for deletion and the baseline a partition increase must exceed.
   */
  private def totalRequestedPartitions(topicMetadata: K2TopicMetadata): Int = {
    // The larger of the topic's partition count and the count it was last expanded to.
    Math.max(topicMetadata.numPartitions(), topicMetadata.lastExpandedToPartitionCount())
  }

  /**
   * Counts each non-null name. Names a, a, b give {a: 2, b: 1}; entries given only by id are left
   * out.
   */
  private def getNonNullTopicNamesToOccurrenceMap(deleteTopicsRequest: DeleteTopicsRequest): util.HashMap[String, Integer] = {
    // Count the occurrences of each non-null topic name.
    val topicNamesToOccurrences = new util.HashMap[String, Integer]
    deleteTopicsRequest.topics().stream()
      .filter(topic => topic.name != null)
      .forEach(topic => topicNamesToOccurrences.put(topic.name, 1 + topicNamesToOccurrences.getOrDefault(topic.name, 0)))
    topicNamesToOccurrences
  }

  /**
   * Holds an error code and message until they are copied into a response.
   */
  private case class ErrorDetermination(errorCode: Short, errorMessage: String)

  /**
   * Checks whether the caller has the given operation on the cluster resource. Each handler builds
   * its own instance per request, so the answer is cached only for that request.
   */
  private class ClusterAuthorizer(requestContext: RequestContext, operation: AclOperation) {
    private var hasClusterAuthorization: Option[Boolean] = None

    def isAuthorized: Boolean = hasClusterAuthorization match {
      case Some(value) => value
      case None =>
        // Runs at most once per instance; later calls return the cached result. Denials are not
        // logged because a topic-level check follows.
        val authorized = authHelper.authorize(
          requestContext, operation, ResourceType.CLUSTER, Resource.CLUSTER_NAME, logIfDenied = false)
        hasClusterAuthorization = Some(authorized)
        authorized
    }
  }

  /**
   * Adds one tentative result per request entry, in request order. An entry with a recorded error
   * keeps that error; otherwise it needs cluster or topic CREATE. Returns the names that passed,
   * which are the only ones sent to the controller.
   */
  private def authorizeAndPopulateTentativeResults(
    requestContext: RequestContext,
    createTopicsRequest: CreateTopicsRequest,
    possibleErrors: util.HashMap[String, ErrorDetermination],
    results: CreatableTopicResultCollection
  ): util.HashSet[String] = {
    val clusterAuthorizer = new ClusterAuthorizer(requestContext, CREATE)

    val topicNamesToTryToCreate = new util.HashSet[String]()
    createTopicsRequest.data.topics.forEach(topic => {
      val resultForTopicSoFar = new CreatableTopicResult()
        .setName(topic.name)
        .setErrorCode(Errors.NONE.code)

      // The Java map returns null for a name with no recorded error, which is why the match tests
      // for null.
      possibleErrors.get(topic.name) match {
        case determinedError: ErrorDetermination =>
          resultForTopicSoFar
            .setErrorCode(determinedError.errorCode)
            .setErrorMessage(determinedError.errorMessage)
        case null =>
          if (clusterAuthorizer.isAuthorized || authHelper.authorize(
            requestContext,
            CREATE,
            ResourceType.TOPIC,
            topic.name)) {
            topicNamesToTryToCreate.add(topic.name);
          } else {
            resultForTopicSoFar
              .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code)
              .setErrorMessage("Authorization failed.")
          }
      }
      // Every entry is added, including rejected ones, so sendResponse can update or keep each one
      // by name.
      results.add(resultForTopicSoFar);
    })
    topicNamesToTryToCreate
  }

  /**
   * Copies each accepted entry, replaces a partition count of -1 with the configured default, and
   * clears configs for the healthcheck tenant.
   */
  private def getFilteredBy(
    createTopicsRequest: CreateTopicsRequest,
    topicNamesToTryToCreate: util.HashSet[String],
    healthcheckTenant: Boolean
  ): CreatableTopicCollection = {
    val creatableTopicsFiltered = new CreatableTopicCollection(topicNamesToTryToCreate.size)
    val defaultNumPartitions = config.numPartitions;
    createTopicsRequest.data.topics.stream().filter(topic => topicNamesToTryToCreate.contains(topic.name)).forEach(topic => {
      val topicDuplicate =
        if (topic.numPartitions == -1) {
          // For example, with a default of 6, an entry with -1 is sent as 6, and an entry with 4
          // stays 4.
          topic.duplicate.setNumPartitions(defaultNumPartitions)
        } else {
          topic.duplicate
        }
      // Topic configs are dropped for the healthcheck tenant.
      if (healthcheckTenant) {
        topicDuplicate.configs.clear
      }
      // The names here are unique because duplicated names were given errors earlier and never
      // authorized.
      if (!creatableTopicsFiltered.add(topicDuplicate)) {
        throw new IllegalStateException(
          s"Unable to create topic with name = ${topic.name} due to failure to add to collection " +
            "(should never happen)")
      }
    })
    creatableTopicsFiltered
  }

  /**
   * Throws when deletion is disabled. Clients on API versions below 3 get InvalidRequestException;
   * later versions get TopicDeletionDisabledException.
   */
  private def confirmTopicDeletionEnabled(request: RequestChannel.Request) = {
    // The first step is to confirm that delete topics is enabled before performing any further validation.
    if (!config.deleteTopicEnable) {
      info("K2 DELETE_TOPICS disabled")
      if (request.header.apiVersion < 3) {
        throw new InvalidRequestException("Topic deletion is disabled.")
      }
      throw new TopicDeletionDisabledException()
    }
  }

  /**
   * Rejects duplicate names and manual assignments, authorizes ALTER, fetches metadata, checks
   * state and partition counts, then asks the controller to add partitions. Responses are appended
   * in processing order, not request order.
   */
  def handleCreatePartitionsRequest(request: RequestChannel.Request): Unit = {
    val createPartitionsRequest = request.body[CreatePartitionsRequest]
    val topics = createPartitionsRequest.data().topics()
    val validateOnly = createPartitionsRequest.data().validateOnly()

    val validCreatePartitionsTopics = new util.HashMap[String, CreatePartitionsRequestData.CreatePartitionsTopic]()

    val duplicateTopicNames = new util.HashSet[String]()

    val responses = new util.ArrayList[CreatePartitionsTopicResult]()

    def addResponse(
      name: String,
      errorCode: Short,
      errorMessage: String): Unit = {
      responses.add(new CreatePartitionsTopicResult()
        .setName(name)
        .setErrorCode(errorCode)
        .setErrorMessage(errorMessage))
    }

    def sendResponses(): Unit = {
      val responseToSend = new CreatePartitionsResponse(new CreatePartitionsResponseData()
        .setResults(responses))

      trace(s"Sending create partitions response $responseToSend for correlation id ${request.header.correlationId} to client ${request.header.clientId}.")
      requestHelper.sendResponseMaybeThrottle(request, _ => responseToSend)
    }

    topics.forEach(topic => {
      // put returns the earlier entry for a repeated name. A name given three times is added to
      // the set once, and the map keeps its last entry.
      if (validCreatePartitionsTopics.put(topic.name(), topic) != null) {
        duplicateTopicNames.add(topic.name())
      }
    })

    duplicateTopicNames.forEach(topicName => {
      // Gives one error response per duplicated name, not one per entry, and the name is taken out
      // of further processing.
      addResponse(topicName, Errors.INVALID_REQUEST.code(),
        "Found multiple entries for this topic.")
      validCreatePartitionsTopics.remove(topicName)
    })

    // Freight Clusters do not support manual partition assignments, so fail any request that attempts to set
    // them.
    validCreatePartitionsTopics
      .values()
      .asScala
      .filter(topic => topic.assignments() != null && !topic.assignments().isEmpty)
      .map(topic => topic.name()).toSet[String]
      .foreach(topicName => {
        // Any non-empty assignments list rejects the topic, with no exception for any tenant.
        addResponse(topicName, Errors.INVALID_REQUEST.code(),
          "Cannot specify assignments when creating partitions on a Freight Cluster.")
        validCreatePartitionsTopics.remove(topicName)
      })

    // A cluster ALTER grant is checked once and skips the per-topic ALTER check.
    val clusterAuthorizer = new ClusterAuthorizer(request.context, AclOperation.ALTER)
    val authorizedTopics = new util.HashSet[String]()
    validCreatePartitionsTopics.keySet().forEach(topicName => {
      if (clusterAuthorizer.isAuthorized ||
        authHelper.authorize(request.context, ALTER, ResourceType.TOPIC, topicName)) {
        authorizedTopics.add(topicName)
      } else {
        addResponse(topicName, Errors.TOPIC_AUTHORIZATION_FAILED.code(),
          Errors.TOPIC_AUTHORIZATION_FAILED.message())
      }
    })

    // Runs after the metadata fetch. It checks state and counts for each authorized topic, then
    // calls createAdditionalPartitions for those that pass and sends a single response.
    def maybeTryToCreatePartitionsAndSendResponse(
      topicMetadataForPartitionCreations: util.Set[K2TopicMetadata],
      throwable: Throwable): Unit = {
      // When the fetch fails, every authorized topic gets the fetch error, and no partitions are
      // added.
      if (throwable != null) {
        val apiError = ApiError.fromThrowable(throwable)
        authorizedTopics.forEach(topicName =>
          addResponse(topicName, apiError.error().code(), apiError.message())
        )

        info(s"Received exception during processing of CreatePartitionsRequest while retrieving K2 topic metadata for topics: {$authorizedTopics} throwable: $throwable")
        sendResponses()
      } else {
        // Not filtered by state here; the state check below handles non-usable topics.
        val topicMetadataByName = topicMetadataForPartitionCreations.asScala.map(k2tm => k2tm.topicName() -> k2tm).toMap

        val authorizedValidTopics = new util.HashMap[String, util.List[Integer]]
        authorizedTopics.forEach(topicName => {
          if(!topicMetadataByName.keySet.contains(topicName)) {
            addResponse(topicName, Errors.UNKNOWN_TOPIC_OR_PARTITION.code(),
              Errors.UNKNOWN_TOPIC_OR_PARTITION.message())
          } else {
            val topic = validCreatePartitionsTopics.get(topicName)
            val topicMetadata = topicMetadataByName(topicName)
            // The current count includes the last expansion, so a new request must exceed that
            // value.
            val currentNumPartitions = totalRequestedPartitions(topicMetadata)
            val state = topicMetadata.k2TopicLifecycleState()
            // Only ONLINE or CREATING topics can grow; any other state is reported as unknown
            // topic.
            if (state != K2TopicLifecycleState.ONLINE &&
              state != K2TopicLifecycleState.CREATING) {
              addResponse(topicName, Errors.UNKNOWN_TOPIC_OR_PARTITION.code(),
                Errors.UNKNOWN_TOPIC_OR_PARTITION.message())
            } else if (topic.count() <= currentNumPartitions) {
              // With a current count of 8, a request for 8 or fewer fails; a request for 10 is
              // queued as [8, 10].
              addResponse(topicName, Errors.INVALID_PARTITIONS.code(),
                "The topic " + topicName + " currently has " + currentNumPartitions + " partition(s); " + topic.count() + " would not be an increase.")
            } else {
              // The list holds the current count followed by the requested count.
              authorizedValidTopics.put(topicName, util.Arrays.asList(currentNumPartitions, topic.count()))
            }
          }
        })

        if (authorizedValidTopics.isEmpty) {
          sendResponses()
        } else {
          // Also passes whether the create-topics policy applies to partition creation, taken from
          // config.
          controllerRequestHandler.createAdditionalPartitions(authorizedValidTopics, validateOnly, config.applyCreateTopicsPolicyToCreatePartitions).whenCompleteAsyncRaw(
            (partitionCreationResult, throwable) => {
              info(s"Processed CreatePartitionsRequest for authorized topics {$authorizedValidTopics} via K2 topic metadata store. Result: ${Utils.mkString(partitionCreationResult, "{", "}", ",", "=")} throwable: $throwable")

              // A failed call gives the same error to every queued topic.
              if (throwable != null) {
                val apiError = ApiError.fromThrowable(throwable)
                authorizedValidTopics.keySet().forEach(
                  topicName => addResponse(topicName, apiError.error().code(), apiError.message())
                )
              } else {
                authorizedValidTopics.keySet().forEach(topicName => {
                  if (partitionCreationResult.containsKey(topicName)) {
                    val apiError = partitionCreationResult.get(topicName)
                    addResponse(topicName, apiError.error().code(), apiError.message())
                  } else {
                    // A queued topic the controller did not answer is reported as unknown instead
                    // of being left without a response.
                    addResponse(topicName, Errors.UNKNOWN_TOPIC_OR_PARTITION.code(),
                      Errors.UNKNOWN_TOPIC_OR_PARTITION.message())
                    error(s"Missing result for topic $topicName from controller (should never happen).")
                  }
                })
              }
              sendResponses()
            }, executor)
        }
      }
    }

    // With nothing authorized, the response carries only the errors collected so far, and no
    // metadata is fetched.
    if (authorizedTopics.isEmpty) {
      sendResponses()
    } else {
      controllerRequestHandler.getTopicMetadata(authorizedTopics, util.Collections.emptySet()).whenCompleteAsyncRaw(
        (topicMetadataForPartitionCreations, throwable) =>
          maybeTryToCreatePartitionsAndSendResponse(topicMetadataForPartitionCreations, throwable), executor)
    }
  }
}
