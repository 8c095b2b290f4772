// Stand-in for the K2 storage service's client, which this program can't have (see README).
package io.confluent.k2.kafka

import java.util

import io.confluent.k2.kafka.K2TopicMetadata.K2TopicLifecycleState.{CREATING, DELETING, ONLINE}
import org.apache.kafka.clients.admin.AlterConfigOp
import org.apache.kafka.clients.admin.AlterConfigOp.OpType
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.errors.InvalidTopicException
import org.apache.kafka.common.internals.Topic
import org.apache.kafka.common.message.CreateTopicsRequestData.CreatableTopicCollection
import org.apache.kafka.common.message.CreateTopicsResponseData.{CreatableTopicConfigs, CreatableTopicResult, CreatableTopicResultCollection}
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.{ApiError, DescribeConfigsResponse}

import scala.jdk.CollectionConverters._

/**
 * Creates, alters and deletes topics in K2's metadata store, and finishes the lifecycle steps that the brokers drive.
 */
class K2ControllerHandler private[kafka] (cluster: K2Cluster) {

  /**
   * Stores each valid topic as CREATING (nothing is stored when validateOnly). Configs are returned only for the
   * topics named in describeConfigsAuthorized.
   */
  def createTopics(topics: CreatableTopicCollection,
                   describeConfigsAuthorized: util.Set[String],
                   validateOnly: Boolean): K2Future[CreatableTopicResultCollection] =
    K2Future.call { throwable =>
      val results = new CreatableTopicResultCollection()
      topics.forEach(topic => results.add(new CreatableTopicResult().setName(topic.name)
        .setErrorCode(Errors.forException(throwable).code).setErrorMessage(throwable.getMessage)))
      results
    } {
      val results = new CreatableTopicResultCollection()
      topics.forEach { topic =>
        val result = new CreatableTopicResult().setName(topic.name)
        cluster.synchronized {
          val invalidName = try { Topic.validate(topic.name); None } catch { case e: InvalidTopicException => Some(e) }
          if (invalidName.isDefined) {
            result.setErrorCode(Errors.INVALID_TOPIC_EXCEPTION.code).setErrorMessage(invalidName.get.getMessage)
          } else if (cluster.liveTopic(topic.name).isDefined) {
            result.setErrorCode(Errors.TOPIC_ALREADY_EXISTS.code).setErrorMessage(s"Topic '${topic.name}' already exists.")
          } else if (topic.numPartitions <= 0) {
            result.setErrorCode(Errors.INVALID_PARTITIONS.code).setErrorMessage("Number of partitions must be larger than 0.")
          } else {
            val configs = topic.configs.asScala.map(config => config.name -> config.value).toMap
            val created = K2TopicMetadata(Uuid.randomUuid, topic.name, topic.numPartitions, topic.numPartitions, CREATING, configs)
            if (!validateOnly) cluster.put(created)
            result.setTopicId(if (validateOnly) Uuid.ZERO_UUID else created.id)
              .setNumPartitions(topic.numPartitions)
              .setReplicationFactor(topic.replicationFactor)
            if (describeConfigsAuthorized.contains(topic.name)) {
              result.setConfigs(configs.map { case (name, value) =>
                new CreatableTopicConfigs().setName(name).setValue(value)
                  .setConfigSource(DescribeConfigsResponse.ConfigSource.TOPIC_CONFIG.id)
              }.toList.asJava)
            } else {
              result.setTopicConfigErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code)
            }
          }
        }
        results.add(result)
      }
      results
    }

  /**
   * Changes the configs of live topics: incrementally (SET, DELETE, APPEND and SUBTRACT on a comma-separated
   * list), or, for the legacy call, by replacing all of a topic's configs with those given.
   */
  def alterTopicConfigs(alterations: util.Map[String, util.Collection[AlterConfigOp]],
                        incremental: Boolean,
                        validateOnly: Boolean): K2Future[util.Map[String, ApiError]] =
    forEachLiveTopic(alterations) { (topic, ops) =>
      val configs = if (incremental) ops.asScala.foldLeft(topic.configs)(applyIncremental)
      else ops.asScala.map(op => op.configEntry.name -> op.configEntry.value).toMap
      if (!validateOnly) cluster.put(topic.copy(configs = configs))
      ApiError.NONE
    }

  private def applyIncremental(configs: Map[String, String], op: AlterConfigOp): Map[String, String] = {
    val name = op.configEntry.name
    def listOf(value: String) = Option(value).toList.flatMap(_.split(",")).map(_.trim).filter(_.nonEmpty)
    val current = listOf(configs.getOrElse(name, null))
    op.opType match {
      case OpType.SET => configs + (name -> op.configEntry.value)
      case OpType.DELETE => configs - name
      case OpType.APPEND => configs + (name -> (current ++ listOf(op.configEntry.value).filterNot(current.contains)).mkString(","))
      case OpType.SUBTRACT => configs + (name -> current.filterNot(listOf(op.configEntry.value).contains).mkString(","))
    }
  }

  /**
   * The topics, in any state, that have one of the names or one of the ids.
   */
  def getTopicMetadata(names: util.Set[String], ids: util.Set[Uuid]): K2Future[util.Set[K2TopicMetadata]] =
    K2Future.call[util.Set[K2TopicMetadata]](_ => new util.HashSet()) {
      new util.HashSet(cluster.topics.filter(t => names.contains(t.name) || ids.contains(t.id)).asJava)
    }

  /**
   * Marks each ONLINE topic DELETING; the brokers finish the deletion.
   */
  def deleteTopics(partitionCountsById: util.Map[Uuid, Integer]): K2Future[util.Map[Uuid, ApiError]] =
    K2Future.call(throwable => errorForEach(partitionCountsById.keySet, ApiError.fromThrowable(throwable))) {
      val results = new util.HashMap[Uuid, ApiError]()
      partitionCountsById.keySet.forEach { id =>
        cluster.synchronized {
          cluster.topic(id).filter(_.state == ONLINE) match {
            case Some(topic) =>
              cluster.put(topic.copy(state = DELETING))
              results.put(id, ApiError.NONE)
            case None => results.put(id, new ApiError(Errors.UNKNOWN_TOPIC_ID))
          }
        }
      }
      results
    }

  /**
   * Records that each topic is to grow from its current count to the requested one, given as [current, requested];
   * the brokers finish the expansion. No topic policy is kept here, so applyCreateTopicsPolicy changes nothing.
   */
  def createAdditionalPartitions(counts: util.Map[String, util.List[Integer]],
                                 validateOnly: Boolean,
                                 applyCreateTopicsPolicy: Boolean): K2Future[util.Map[String, ApiError]] =
    forEachLiveTopic(counts) { (topic, currentAndRequested) =>
      val requested: Int = currentAndRequested.get(1)
      val current = Math.max(topic.partitions, topic.expandedToPartitions)
      if (requested <= current) {
        new ApiError(Errors.INVALID_PARTITIONS, s"Topic ${topic.name} already has $current partition(s).")
      } else {
        if (!validateOnly) cluster.put(topic.copy(expandedToPartitions = requested))
        ApiError.NONE
      }
    }

  /**
   * Creates the partitions of a CREATING topic and moves it ONLINE. False when the topic is not CREATING.
   */
  def tryToFinishTopicCreation(id: Uuid, partitionCount: Int): K2Future[Boolean] =
    K2Future.call(_ => false)(cluster.synchronized {
      cluster.topic(id).filter(_.state == CREATING).exists { topic =>
        cluster.createLogs(id, partitionCount)
        cluster.put(topic.copy(state = ONLINE))
        true
      }
    })

  /**
   * Drops the partitions of a DELETING topic and the topic itself. False when the topic is not DELETING.
   */
  def tryToFinishTopicDeletion(id: Uuid, partitionCount: Int): K2Future[Boolean] =
    K2Future.call(_ => false)(cluster.synchronized {
      cluster.topic(id).filter(_.state == DELETING).exists { _ =>
        cluster.remove(id, partitionCount)
        true
      }
    })

  /**
   * Creates the added partitions of a live topic and raises its partition count. False when there is nothing to add.
   */
  def tryToFinishAdditionalPartitionCreation(id: Uuid, partitionCount: Int): K2Future[Boolean] =
    K2Future.call(_ => false)(cluster.synchronized {
      cluster.topic(id).filter(t => t.state != DELETING && t.partitions < partitionCount).exists { topic =>
        cluster.createLogs(id, partitionCount)
        cluster.put(topic.copy(partitions = partitionCount))
        true
      }
    })

  /**
   * Applies the change to each named topic that is live, under the cluster's lock; other names are unknown topics.
   */
  private def forEachLiveTopic[V](requests: util.Map[String, V])(change: (K2TopicMetadata, V) => ApiError): K2Future[util.Map[String, ApiError]] =
    K2Future.call(throwable => errorForEach(requests.keySet, ApiError.fromThrowable(throwable))) {
      val results = new util.HashMap[String, ApiError]()
      requests.forEach { (name, request) =>
        results.put(name, cluster.synchronized {
          cluster.liveTopic(name).map(change(_, request)).getOrElse(new ApiError(Errors.UNKNOWN_TOPIC_OR_PARTITION))
        })
      }
      results
    }

  private def errorForEach[K](keys: util.Set[K], error: ApiError): util.Map[K, ApiError] = {
    val results = new util.HashMap[K, ApiError]()
    keys.forEach(key => results.put(key, error))
    results
  }
}
