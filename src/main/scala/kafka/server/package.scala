package kafka

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

import org.apache.kafka.common.message.CreateTopicsRequestData.CreatableTopic
import org.apache.kafka.common.utils.ByteUtils

import scala.jdk.CollectionConverters._

package object server {
  // The tagged field that carries a topic's cluster link name in a CreateTopics request.
  val LinkNameTag = 0

  /**
   * The client library has no link name field, so it keeps the field among the topic's unknown tagged fields,
   * serialized as a compact string.
   */
  implicit class CreatableTopicLinkName(val topic: CreatableTopic) extends AnyVal {
    def linkName(): String = topic.unknownTaggedFields().asScala.find(_.tag == LinkNameTag).map { field =>
      val buffer = ByteBuffer.wrap(field.data)
      val length = ByteUtils.readUnsignedVarint(buffer) - 1
      if (length < 0) null else StandardCharsets.UTF_8.decode(buffer.limit(buffer.position() + length)).toString
    }.orNull
  }
}
