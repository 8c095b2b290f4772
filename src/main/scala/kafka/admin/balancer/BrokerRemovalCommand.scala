package kafka.admin.balancer

import joptsimple.OptionSpec

import scala.jdk.CollectionConverters._

object BrokerRemovalCommand {
  /**
   * The option as it is written on the command line, by its longest name: --name.
   */
  def flagName(opt: OptionSpec[_]): String = "--" + opt.options().asScala.maxBy(_.length)
}
