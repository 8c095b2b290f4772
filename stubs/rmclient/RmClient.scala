// Stand-in for the RM (resource manager) control-plane service, which this program can't have (see README).
package rmclient

import java.nio.file.{Files, Paths}
import java.util
import java.util.Properties

import scala.jdk.CollectionConverters._

case class Environment(orgId: String, envId: String, name: String)

case class LkcMetadata(orgId: String, lkcId: String, attributes: util.Map[String, String])

case class NetworkMetadata(orgId: String, envId: String, networkId: String, attributes: util.Map[String, String])

object RmClient {
  val DataFileConfig = "rm.client.data.file"

  /**
   * The client for the broker config's properties; the data file is read once, here.
   */
  def apply(props: Properties): RmClient = {
    val dataFile = props.getProperty(DataFileConfig)
    if (dataFile == null)
      throw new IllegalArgumentException(s"Missing broker config '$DataFileConfig' naming the RM data file.")
    new RmClient(dataFile)
  }
}

/**
 * Answers from a plain text file, one record a line (blank lines and # comments ignored):
 *   environment <org-id> <env-id> <name>
 *   lkc <org-id> <lkc-id> key=value ...
 *   network <org-id> <env-id> <network-id> key=value ...
 */
class RmClient(dataFile: String) {
  private val environments = new util.ArrayList[Environment]()
  private val lkcs = new util.HashMap[(String, String), LkcMetadata]()
  private val networks = new util.HashMap[(String, String, String), NetworkMetadata]()

  if (!Files.isReadable(Paths.get(dataFile)))
    throw new IllegalArgumentException(s"Cannot read RM data file '$dataFile'.")
  Files.readAllLines(Paths.get(dataFile)).asScala.zipWithIndex.foreach { case (raw, i) =>
    val line = raw.trim
    def bad = new IllegalArgumentException(s"$dataFile:${i + 1}: malformed RM record '$line'.")
    def attributes(pairs: Seq[String]): util.Map[String, String] = {
      val map = new util.LinkedHashMap[String, String]()
      pairs.foreach { pair =>
        val eq = pair.indexOf('=')
        if (eq <= 0) throw bad
        map.put(pair.substring(0, eq), pair.substring(eq + 1))
      }
      map
    }
    if (line.nonEmpty && !line.startsWith("#")) line.split("\\s+").toList match {
      case "environment" :: org :: env :: name => if (name.isEmpty) throw bad
        environments.add(Environment(org, env, name.mkString(" ")))
      case "lkc" :: org :: lkc :: rest => lkcs.put((org, lkc), LkcMetadata(org, lkc, attributes(rest)))
      case "network" :: org :: env :: net :: rest =>
        networks.put((org, env, net), NetworkMetadata(org, env, net, attributes(rest)))
      case _ => throw bad
    }
  }

  /**
   * A snapshot of every environment, in file order.
   */
  def watch(): util.List[Environment] = util.Collections.unmodifiableList(environments)

  def lkc(orgId: String, lkcId: String): LkcMetadata = {
    val found = lkcs.get((orgId, lkcId))
    if (found == null) throw new IllegalArgumentException(s"Unknown LKC '$lkcId' in organization '$orgId'.")
    found
  }

  def network(orgId: String, envId: String, networkId: String): NetworkMetadata = {
    val found = networks.get((orgId, envId, networkId))
    if (found == null)
      throw new IllegalArgumentException(s"Unknown network '$networkId' in environment '$envId' of organization '$orgId'.")
    found
  }
}
