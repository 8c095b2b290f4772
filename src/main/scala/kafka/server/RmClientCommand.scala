package kafka.server

import org.apache.kafka.common.utils.{Exit, Utils}
import rmclient.RmClient

/**
 * Runs one action of the RM client tool against the RM client that the broker config sets up, and prints the answer.
 */
object RmClientCommand {

  def main(args: Array[String]): Unit = {
    val opts = new RmClientCommandOptions(args)
    opts.checkArgs()

    try {
      val client = RmClient(Utils.loadProps(opts.valueOf(opts.brokerConfigOpt)))
      if (opts.options.has(opts.watchOpt))
        client.watch().forEach(env => System.out.println(env))
      else if (opts.options.has(opts.lkcOpt))
        System.out.println(client.lkc(opts.valueOf(opts.orgIdOpt), opts.valueOf(opts.lkcIdOpt)))
      else if (opts.options.has(opts.networkOpt))
        System.out.println(client.network(opts.valueOf(opts.orgIdOpt), opts.valueOf(opts.envIdOpt),
          opts.valueOf(opts.networkIdOpt)))
    } catch {
      case e: IllegalArgumentException =>
        System.err.println("Error: " + e.getMessage)
        Exit.exit(1)
      case e: java.io.IOException =>
        System.err.println("Error: cannot read broker config: " + e)
        Exit.exit(1)
    }
  }
}
