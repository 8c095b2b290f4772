/*
 * Declares the command-line options for a client tool and validates them. The constructor parses
 * the arguments at once, so the option fields and `options` are ready on construction. `checkArgs`
 * is the entry point: it prints usage and exits on empty input, handles help or version, then runs
 * `verifyArgs`. `verifyArgs` requires a broker config file, exactly one action flag, and the ids
 * that action needs.
 */
package kafka.server

import joptsimple.OptionSpec
import kafka.admin.balancer.BrokerRemovalCommand.flagName
import org.apache.kafka.server.util.{CommandDefaultOptions, CommandLineUtils}

final class RmClientCommandOptions(args: Array[String]) extends CommandDefaultOptions(args) {

  val watchOpt = parser.accepts("watch", "Tests watch API by dumping snapshot of all environments.")
  val lkcOpt = parser.accepts("lkc", "Gets the LKC metadata.")
  val networkOpt = parser.accepts("network", "Gets the Network metadata from Site table.")

  val brokerConfigOpt = parser.accepts("broker-config", "Property file containing broker configs to be passed to the RM Client.")
    .withRequiredArg
    .describedAs("file")
    .ofType(classOf[String])
  val orgIdOpt = parser.accepts("org-id", "The organization id of the lkc.")
    .withRequiredArg
    .describedAs("org id")
    .ofType(classOf[String])
  val envIdOpt = parser.accepts("env-id", "The environment id of the network.")
    .withRequiredArg
    .describedAs("env id")
    .ofType(classOf[String])
  val lkcIdOpt = parser.accepts("lkc-id", "The id of the lkc.")
    .withRequiredArg
    .describedAs("lkc id")
    .ofType(classOf[String])
  val networkIdOpt = parser.accepts("network-id", "The id of the network.")
    .withRequiredArg
    .describedAs("network id")
    .ofType(classOf[String])

  // Parsing comes after every option is registered, since the parser only recognises options it
  // already knows.
  options = parser.parse(args : _*)

  def valueOf[T](opt: OptionSpec[T]): T = options.valueOf(opt)

  def verifyArgs(): Unit = {
    verifyRequiredArgs(options, brokerConfigOpt)
    // Counts the action flags present; for example, `--watch --lkc` gives 2 and no action gives 0,
    // and both are rejected.
    val actions = List(watchOpt, lkcOpt, networkOpt).count(options.has _)
    if (actions != 1)
      throw new IllegalArgumentException("Command must include exactly one action: %s or %s."
        .format(flagName(watchOpt), flagName(lkcOpt)))

    // Each action then needs its own ids: `--lkc` needs org and lkc ids, while `--network` needs
    // org, env and network ids.
    if (options.has(lkcOpt) && (!options.has(orgIdOpt) || !options.has(lkcIdOpt))) {
      throw new IllegalArgumentException("Command must include %s and %s if %s is supplied."
        .format(flagName(orgIdOpt), flagName(lkcIdOpt), flagName(lkcOpt)))
    }
    if (options.has(networkOpt) && (!options.has(orgIdOpt) || !options.has(envIdOpt) || !options.has(networkIdOpt))) {
      throw new IllegalArgumentException("Command must include %s and %s  and %s if %s is supplied."
        .format(flagName(orgIdOpt), flagName(envIdOpt), flagName(networkIdOpt), flagName(networkOpt)))
    }
  }

  def checkArgs(): Unit = {
    // An empty argument list prints usage and exits before any validation runs.
    if (args.length == 0)
      CommandLineUtils.printUsageAndExit(parser, "Execute and describe broker removal operations.")
    CommandLineUtils.maybePrintHelpOrVersion(this, "This tool allows for executing and describing the status of broker removal operations.")
    try {
      verifyArgs()
    } catch {
      // Any validation failure, including a missing broker config, becomes usage output carrying
      // the exception message rather than propagating.
      case e: Throwable => CommandLineUtils.printUsageAndExit(parser, e.getMessage)
    }
  }

  /**
   * Check that all the listed options are present.
   */
  private def verifyRequiredArgs(options: joptsimple.OptionSet, required: OptionSpec[_]*): Unit = {
    // Stops at the first absent option in the order given, so only one missing option is reported.
    required.foreach(arg =>
      if (!options.has(arg)) {
        throw new IllegalArgumentException("Missing required argument '%s'".format(arg))
      })
  }

}
