/*
 * Checks that the BrokerTypeTopicCreator thread stays alive after its produce fails, waiting to
 * try again, and that shutdown stops it.
 */
package kafka.server

import java.util.Properties

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class BrokerTypeTopicCreatorTest {

  @Test
  def testFailedProduceIsRetried(): Unit = {
    val props = new Properties()
    props.put("broker.type.topic.enable", "true")
    // Creating the topic is a no-op here, so the produce is the only step that can fail.
    val admin = new InternalAdmin(java.util.Map.of()) {
      override def ensureTopic(name: String, numPartitions: Int, replicationFactor: Short, configs: Properties): Unit = ()
    }
    // Nothing listens on port 1, so the produce fails after 200 ms.
    val creator = new BrokerTypeTopicCreator(() => admin, new KafkaConfig(props),
      () => java.util.Map.of("bootstrap.servers", "localhost:1", "max.block.ms", "200"), "cluster", false)
    // A def, so each use searches the live threads by name again.
    def creatorAlive = Thread.getAllStackTraces.keySet.asScala.exists(_.getName == "BrokerTypeTopicCreator")
    creator.start()
    // Three seconds is far past the 200 ms block time, so at least one produce has failed by now.
    Thread.sleep(3000)
    // The thread waits out its backoff to produce again.
    assertTrue(creatorAlive)
    creator.shutdown()
    // Checked right after shutdown with no wait, so shutdown must return only once the thread has
    // ended.
    assertFalse(creatorAlive)
  }
}
