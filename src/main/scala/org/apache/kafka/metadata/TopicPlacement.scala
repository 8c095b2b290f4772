package org.apache.kafka.metadata

import java.util

import org.apache.kafka.server.util.Json

/**
 * Where the replicas of a topic are placed, as the JSON object its setting holds.
 */
class TopicPlacement private (placement: util.Map[_, _]) {
  def toJson: String = Json.encodeAsString(placement)

  override def toString: String = toJson
}

object TopicPlacement {
  def parse(json: String): TopicPlacement = new TopicPlacement(Json.parseStringAs(json, classOf[util.Map[_, _]]))
}
