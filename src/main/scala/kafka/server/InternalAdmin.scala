package kafka.server

import java.util.{Collections, Properties}
import java.util.concurrent.ExecutionException

import kafka.utils.Logging
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import org.apache.kafka.common.errors.TopicExistsException

import scala.jdk.CollectionConverters._

/**
 * Creates the broker's internal topics through the client library's admin, with the given client configs.
 */
class InternalAdmin(clientConfigs: java.util.Map[String, Object]) extends Logging {

  /**
   * Creates the topic, or does nothing when it exists. A replication factor of -1 leaves it to the broker.
   */
  def ensureTopic(name: String, numPartitions: Int, replicationFactor: Short, configs: Properties): Unit = {
    val topicConfigs = configs.stringPropertyNames.asScala.map(key => key -> configs.getProperty(key)).toMap.asJava
    val admin = Admin.create(clientConfigs)
    try {
      admin.createTopics(Collections.singleton(new NewTopic(name, numPartitions, replicationFactor).configs(topicConfigs))).all.get
      info(s"Created topic $name")
    } catch {
      case e: ExecutionException if e.getCause.isInstanceOf[TopicExistsException] => info(s"Topic $name exists")
    } finally {
      admin.close()
    }
  }
}
