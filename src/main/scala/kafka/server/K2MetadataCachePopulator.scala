/*
 * Every refresh period this reads all topics from the K2 topic metadata store, rebuilds the K2
 * metadata cache from the non-deleting topics and their computed partition assignments, and then
 * tries to move pending creations, deletions and partition expansions forward. startup schedules
 * doPopulateMetadataCache to run at once and then every refreshPeriodMillis, and close cancels
 * that task. Each run goes through four steps in order: split the topics, fill the cache, finish
 * creations and deletions, then finish partition expansions. The two finishing steps share one
 * time budget measured from the start of the run. Failures are logged rather than thrown, so no
 * exception leaves the scheduled task.
 */
package kafka.server

import io.confluent.k2.kafka.{K2MetadataStore, K2Stack, K2TopicMetadata}
import K2TopicMetadata.K2TopicLifecycleState.{CREATING, DELETING, ONLINE}
import kafka.server.metadata.K2MetadataCache
import kafka.utils.Logging
import org.apache.kafka.common.utils.Time
import org.apache.kafka.metadata.ConfluentPartitionsPerTopicListener
import org.apache.kafka.server.util.KafkaScheduler

import java.time.Duration
import java.util.concurrent.ScheduledFuture
import java.util
import java.util.Collections
import scala.jdk.CollectionConverters.ListHasAsScala

class K2MetadataCachePopulator(kafkaScheduler: KafkaScheduler,
                               stack: K2Stack,
                               k2metadataCache: K2MetadataCache,
                               refreshPeriodMillis: Long,
                               time: Time,
                               confluentPartitionsPerTopicListener: Option[ConfluentPartitionsPerTopicListener]) extends Logging {
  override protected def loggerName: String = {
    getClass.getName
  }

   // timeout for computing partition assignments of the online/creating topics
   private val topicRefreshTimeout = Duration.ofMillis(60000)

  /**
   * Holds the task handle once startup has run; close does nothing while this is None.
   */
  private var k2MetadataCacheUpdaterFuture: Option[ScheduledFuture[_]] = None

  def startup(): Unit = {
    // The initial delay is 0 and the period is refreshPeriodMillis, so the first refresh happens
    // right after startup.
    k2MetadataCacheUpdaterFuture = Some(kafkaScheduler.schedule("k2metadatacacheupdater", () => doPopulateMetadataCache(),
      0, refreshPeriodMillis))
  }

  private[server] def doPopulateMetadataCache(): Unit = {
    val startMillis = time.milliseconds()
    info(s"Querying topic metadata store for all topics for K2 metadata cache update")
    try {
      // If the listing times out or fails, the catch below logs it and the whole run is skipped,
      // leaving the cache as the previous run set it.
      val allTopics = stack.topicMetadata().listTopics(K2MetadataStore.Filter.NONE)
        .block(Duration.ofMillis(refreshPeriodMillis))
      // online and creating topics that should be in metadata cache
      val (onlineOrCreatingTopics, deletingOrCreatingTopics) = splitOnlineAndTransitioning(allTopics)

      // setupMetadataCache catches its own errors, so a failed assignment computation still lets
      // the transition steps below run.
      setupMetadataCache(onlineOrCreatingTopics)

      // Both transition steps get the same startMillis, so creation and deletion work uses up time
      // that partition expansion would otherwise have.
      transitionTopicDeletionOrCreation(startMillis, deletingOrCreatingTopics)

      // CREATING topics are in both lists, so the same run may try to finish a topic's creation
      // and also its partition expansion.
      transitionAdditionalPartitionCreation(startMillis, onlineOrCreatingTopics)
    } catch {
      case e: Throwable => error(s"Error refreshing partition assignments", e)
    }
  }

  /**
   * Shuffles the caller's list in place. Each topic is tried only while elapsed time is under
   * refreshPeriodMillis; for example, with a 10000 ms period and 10000 ms already spent, the
   * remaining topics are skipped until the next run.
   */
  private def transitionAdditionalPartitionCreation(startMillis: Long, partitionCreationTopics: util.List[K2TopicMetadata]): Unit = {

    // Shuffle the topics to make progress on additional partition creation across all topics.
    Collections.shuffle(partitionCreationTopics)

    partitionCreationTopics.asScala.foreach { topic =>
      // TODO: use dynamic configuration for this lag time config
      if (time.milliseconds() - startMillis < refreshPeriodMillis) {
        // The cache list also holds topics in states other than ONLINE or CREATING, and this check
        // keeps those out.
        if (topic.k2TopicLifecycleState() == ONLINE || topic.k2TopicLifecycleState() == CREATING) {
          // For example, numPartitions 3 and lastExpandedToPartitionCount 6 asks the controller to
          // finish expanding to 6. Equal counts, or a lower target, do nothing.
          if (topic.numPartitions() < topic.lastExpandedToPartitionCount()) {
            try {
              val finishedPartitionCreation = stack.k2ControllerHandler().tryToFinishAdditionalPartitionCreation(topic.topicId(), topic.lastExpandedToPartitionCount())
                .block(Duration.ofMillis(refreshPeriodMillis))
              if (finishedPartitionCreation) {
                info(s"Successfully created additional partitions for ${topic.topicName()} with id=${topic.topicId()}, " +
                  s"old partition count is ${topic.numPartitions()}, " +
                  s"new partition count is ${topic.lastExpandedToPartitionCount()}.")
              } else {
                info(s"Unsuccessfully created additional partitions for ${topic.topicName()} with id=${topic.topicId()}, " +
                  s"old partition count is ${topic.numPartitions()}, " +
                  s"requested new partition count is ${topic.lastExpandedToPartitionCount()}.")
              }
            } catch {
              // The return leaves the whole method, so one failure stops expansion work for every
              // later topic in this run; the shuffle gives those topics a different order next
              // time.
              case e: Throwable => error(s"Couldn't finish creating additional partitions for " +
                s"topic: ${topic.topicName()} with id=${topic.topicId()}, " +
                s"old partition count is ${topic.numPartitions()}, " +
                s"requested new partition count is ${topic.lastExpandedToPartitionCount()}.", e); return
            }
          }
        }
      }
    }
  }

  private def transitionTopicDeletionOrCreation(startMillis: Long, deletingOrCreatingTopics: util.List[K2TopicMetadata]): Unit = {

    // Shuffle the topics to make progress on topic creation/deletion across all topics.
    Collections.shuffle(deletingOrCreatingTopics)

    // make progress on DELETING/CREATING topics.
    deletingOrCreatingTopics.asScala.foreach { topic =>
      // TODO: use dynamic configuration for this lag time config
      if (time.milliseconds() - startMillis < refreshPeriodMillis) {
        // Only DELETING and CREATING topics reach this list, so the else branch handles DELETING.
        if (topic.k2TopicLifecycleState() == CREATING) {
          // try to create partitions and mark topic online.
          try {
            val finishedCreating = stack.k2ControllerHandler().tryToFinishTopicCreation(
              topic.topicId(), Math.max(topic.numPartitions(), topic.lastExpandedToPartitionCount()))
              .block(Duration.ofMillis(refreshPeriodMillis))
            if (finishedCreating) {
              info(s"Successfully moved topic ${topic.topicName()} with id=${topic.topicId()} online")
            } else {
              info(s"Unsuccessful moving topic ${topic.topicName()} with id=${topic.topicId()} online")
            }
          } catch {
            // The return ends this run's creation and deletion work for all topics that remain.
            case e: Throwable => error(s"Couldn't finish creating topic ${topic}", e); return
          }
        } else {
          // try to delete partitions and remove the topic record from the metadata store
          try {
            info(s"Trying to finish deletion of topic ${topic}")
            val finishedDeleting = stack.k2ControllerHandler().tryToFinishTopicDeletion(
              topic.topicId(), Math.max(topic.numPartitions(), topic.lastExpandedToPartitionCount()))
              .block(Duration.ofMillis(refreshPeriodMillis))
            if (finishedDeleting) {
              info(s"Successfully finished deletion of topic ${topic}")
            } else {
              info(s"Unsuccessful finishing deletion of topic ${topic} (probably due to a conflict)")
            }
          } catch {
            case e: Throwable => error(s"Couldn't finish deleting topic ${topic}", e); return
          }
        }
      }
    }
  }

  /**
   * DELETING topics go only into the transitioning list, and CREATING topics go into both lists.
   * Every other state goes only into the cache list. The counter is used only for logging.
   */
  private def splitOnlineAndTransitioning(allTopics: util.List[K2TopicMetadata]): (util.List[K2TopicMetadata], util.List[K2TopicMetadata]) = {
    val onlineOrCreatingTopics = new util.ArrayList[K2TopicMetadata]
    val deletingOrCreatingTopics = new util.ArrayList[K2TopicMetadata]
    var numCreatingTopics = 0
    allTopics.forEach { topic =>
      if (topic.k2TopicLifecycleState() == DELETING) {
        deletingOrCreatingTopics.add(topic)
      } else if (topic.k2TopicLifecycleState() == CREATING) {
        deletingOrCreatingTopics.add(topic)
        onlineOrCreatingTopics.add(topic)
        numCreatingTopics = numCreatingTopics + 1
      } else { // any other state
        onlineOrCreatingTopics.add(topic)
      }
    }
    info(s"Updating K2 metadata cache with all online/creating topics from queried topics " +
      s"with size = ${onlineOrCreatingTopics.size()}, of which $numCreatingTopics are in the process of being created")
    // Under 20 topics the full list is logged at info; at 20 or more it is logged only at trace.
    if (onlineOrCreatingTopics.size() < 20) { // if there are many topics this is too chatty
      info(s"Updating K2 metadata cache with online/creating topics ${onlineOrCreatingTopics}")
    } else {
      trace(s"Updating K2 metadata cache with online/creating topics ${onlineOrCreatingTopics}")
    }
    (onlineOrCreatingTopics, deletingOrCreatingTopics)
  }

  private def setupMetadataCache(onlineOrCreatingTopics: util.List[K2TopicMetadata]): Unit = {
    try {

      // Blocks for the fixed 60 s topicRefreshTimeout, not for the refresh period. If this fails,
      // neither the cache nor the listener is updated.
      val assignment = stack.partitionMapper().assignments(onlineOrCreatingTopics)
        .block(topicRefreshTimeout)
      debug(s"Generated partition mappings: $assignment")

      // TODO: now we just overwrite the whole cache, in the future we probably want to do deltas both here and in RaftMetadataCache
      k2metadataCache.setTopicsAndAssignments(onlineOrCreatingTopics, assignment)
      // The count is read back from the cache after the overwrite, not from the input list.
      info(s"Updated K2 metadata cache with ${k2metadataCache.topicIdsToNames().size()} online/creating topics plus assignments")
      maybeSendFullUpdateToPartitionsPerTopicListener(onlineOrCreatingTopics)
    } catch {
      case e: Throwable => error(s"Error updating topic assignments", e)
    }
  }

  def close(): Unit = {
    // cancel(true) also interrupts a refresh that is running at that moment.
    k2MetadataCacheUpdaterFuture.foreach(_.cancel(true))
  }

  /** Force a full update of {@link ConfluentPartitionsPerTopicListener} if one is registered.
   */
  private def maybeSendFullUpdateToPartitionsPerTopicListener(onlineOrCreatingTopics: util.List[K2TopicMetadata]): Unit = {
    // Does nothing when no listener was given. Each entry carries numPartitions, not
    // lastExpandedToPartitionCount, and the update is sent with an empty map and an empty set.
    confluentPartitionsPerTopicListener.foreach { confluentPartitionsPerTopicListener =>
      val topicNamesAndNumberOfPartitionsIterator =
        onlineOrCreatingTopics.stream().map {
          tm => new util.AbstractMap.SimpleEntry[String, Integer](tm.topicName(), tm.numPartitions())
        }.iterator()
      confluentPartitionsPerTopicListener.fullUpdate(topicNamesAndNumberOfPartitionsIterator,
        util.Collections.emptyMap(), util.Collections.emptySet())
      info(s"Sent full update to PartitionsPerTopicListener for ${k2metadataCache.topicIdsToNames().size()} online/creating topics")
    }
  }
}
