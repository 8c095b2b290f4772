/*
 * Drives topic lifecycle runs against an in-memory stack. It checks what each run leaves in the
 * store, the metadata cache and the partition-count listener. Each test creates topics through the
 * controller handler, calls doPopulateMetadataCache directly and then lists the store again. The
 * stack class below makes the first finishing step of one named topic fail, so a test can see that
 * topic stay CREATING for one run and finish on the next.
 */
package io.confluent.k2.kafka {
/** A stack on which the first try to finish creating the named topic fails. */
class FirstCreationFailsStack(failing: String) extends K2Stack(java.util.List.of(0)) {
  private var failed = false
  private val handler = new K2ControllerHandler(cluster) {
    override def tryToFinishTopicCreation(id: org.apache.kafka.common.Uuid, count: Int): K2Future[Boolean] =
      // Only the first finishing attempt for a topic with the failing name fails, and that failure
      // carries false as its result. Later attempts go to the real handler, as do topics of other
      // names and ids the cluster does not hold.
      if (failed || !cluster.topic(id).exists(_.name == failing)) super.tryToFinishTopicCreation(id, count)
      else { failed = true; K2Future.failed(false, new org.apache.kafka.common.errors.TimeoutException("K2 did not answer")) }
  }
  override def k2ControllerHandler(): K2ControllerHandler = handler
}
}

package kafka.server {

import java.time.Duration
import java.util

import io.confluent.k2.kafka.{FirstCreationFailsStack, K2MetadataStore, K2Stack}
import io.confluent.k2.kafka.K2TopicMetadata.K2TopicLifecycleState.{CREATING, ONLINE}
import kafka.server.metadata.K2MetadataCache
import org.apache.kafka.common.message.CreateTopicsRequestData.{CreatableTopic, CreatableTopicCollection}
import org.apache.kafka.common.utils.Time
import org.apache.kafka.metadata.ConfluentPartitionsPerTopicListener
import org.apache.kafka.server.util.KafkaScheduler
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class K2MetadataCachePopulatorTest {

  @Test
  def testRunFinishesStepsAndFillsCacheAndListener(): Unit = {
    val stack = new K2Stack(util.List.of(0))
    val handler = stack.k2ControllerHandler()
    // A def, so each use lists the store afresh and sees what the latest run changed.
    def topics = stack.topicMetadata().listTopics(K2MetadataStore.Filter.NONE).block(Duration.ofSeconds(5)).asScala.map(t => t.name -> t).toMap
    def create(name: String) = handler.createTopics(
      new CreatableTopicCollection(util.List.of(new CreatableTopic().setName(name).setNumPartitions(2)).iterator), util.Set.of(), false)
    // Each fullUpdate replaces this map rather than merging into it, so it holds only the counts
    // of the last run.
    var update = Map.empty[String, Integer]
    val cache = new K2MetadataCache
    val populator = new K2MetadataCachePopulator(new KafkaScheduler(1), stack, cache, 10000, Time.SYSTEM,
      Some(new ConfluentPartitionsPerTopicListener {
        def fullUpdate(counts: util.Iterator[_ <: util.Map.Entry[String, Integer]], expanding: util.Map[String, Integer],
                       deleting: util.Set[String]): Unit = update = counts.asScala.map(e => e.getKey -> e.getValue).toMap
      }))
    Seq("online", "deleted").foreach(create)
    populator.doPopulateMetadataCache()
    // deleteTopics marks only ONLINE topics, so this relies on the first run having moved deleted
    // to ONLINE.
    handler.deleteTopics(util.Map.of(topics("deleted").id, 2))
    handler.createAdditionalPartitions(util.Map.of("online", util.List.of(2, 5)), false, false)
    create("creating")
    populator.doPopulateMetadataCache()

    // The second run dropped deleted, raised online from 2 to 5 partitions and finished creating.
    assertEquals(Map("online" -> (ONLINE, 5), "creating" -> (ONLINE, 2)), topics.map { case (n, t) => n -> (t.state, t.partitions) })
    assertEquals(Set("online", "creating"), cache.topicIdsToNames().values.asScala.toSet)
    // The listener still reports 2 for online, though the store now holds 5.
    assertEquals(Map("online" -> 2, "creating" -> 2), update)
  }

  @Test
  def testFailingTopicStopsOnlyItsRun(): Unit = {
    val stack = new FirstCreationFailsStack("bad")
    def states = stack.topicMetadata().listTopics(K2MetadataStore.Filter.NONE).block(Duration.ofSeconds(5)).asScala.map(t => t.name -> t.state).toMap
    Seq("bad", "good").foreach(name => stack.k2ControllerHandler().createTopics(
      new CreatableTopicCollection(util.List.of(new CreatableTopic().setName(name).setNumPartitions(1)).iterator), util.Set.of(), false))
    val populator = new K2MetadataCachePopulator(new KafkaScheduler(1), stack, new K2MetadataCache, 10000, Time.SYSTEM, None)
    populator.doPopulateMetadataCache()
    // The failed finishing attempt leaves bad in CREATING after the first run.
    assertEquals(CREATING, states("bad"))
    populator.doPopulateMetadataCache()
    assertEquals(Map("bad" -> ONLINE, "good" -> ONLINE), states)
  }
}
}
