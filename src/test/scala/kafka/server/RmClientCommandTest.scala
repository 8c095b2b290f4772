/*
 * Checks the option rules of the RM client command, and checks what its main prints and the exit
 * code it gives for each mode. Each run uses a temporary broker config and data file. Standard
 * output, standard error and the exit procedure are swapped out for each run and restored
 * afterwards.
 */
package kafka.server

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.Files

import org.apache.kafka.common.utils.Exit
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RmClientCommandTest {

  @Test
  def testVerifyArgsRejectsMissingOrConflictingArgs(): Unit = {
    val cfg = Array("--broker-config", "b.properties")
    // In order: no broker config, no mode, two modes, three modes, an LKC without its id, and a
    // network without its env id.
    Seq(Array("--watch"), cfg, cfg ++ Array("--watch", "--lkc", "--org-id", "o", "--lkc-id", "l"),
      cfg ++ Array("--watch", "--lkc", "--network", "--org-id", "o", "--lkc-id", "l", "--env-id", "e", "--network-id", "n"),
      cfg ++ Array("--lkc", "--org-id", "o"), cfg ++ Array("--network", "--org-id", "o", "--network-id", "n"))
      .foreach(args => assertThrows(classOf[IllegalArgumentException], () => new RmClientCommandOptions(args).verifyArgs()))
    new RmClientCommandOptions(cfg ++ Array("--network", "--org-id", "o", "--env-id", "e", "--network-id", "n")).verifyArgs()
  }

  /** Runs the tool on a temporary broker config and data file; returns exit code, stdout and stderr. */
  private def run(args: String*): (Int, String, String) = {
    val dir = Files.createTempDirectory("rm")
    // Comment and blank lines sit among the records, and n-1 appears in two environments of org-1
    // with different clouds.
    val data = Files.writeString(dir.resolve("rm-data.txt"), "# RM records\n\nenvironment org-1 env-1 prod\n" +
      "environment org-2 env-2 dev\nlkc org-1 lkc-1 region=us-west-2\nlkc org-2 lkc-2 region=eu\n" +
      "network org-1 env-1 n-1 cloud=aws\nnetwork org-1 env-2 n-1 cloud=gcp\n")
    val props = Files.writeString(dir.resolve("b.properties"), s"rm.client.data.file=$data\n")
    var code = 0
    // Throwing stops main at the exit call instead of ending the JVM, and the code is kept for the
    // result.
    Exit.setExitProcedure((c, _) => { code = c; throw new RuntimeException("exit " + c) })
    val (out, err, oldOut, oldErr) = (new ByteArrayOutputStream, new ByteArrayOutputStream, System.out, System.err)
    System.setOut(new PrintStream(out))
    System.setErr(new PrintStream(err))
    // The broker config is always passed first. Only the exception from a non-zero exit is
    // swallowed; any other RuntimeException, including one from exit code 0, reaches the test.
    try RmClientCommand.main(Array("--broker-config", props.toString) ++ args)
    catch { case _: RuntimeException if code != 0 => }
    finally {
      // Restored even when main throws, so later tests write to the real streams and exit through
      // the normal procedure.
      System.setOut(oldOut)
      System.setErr(oldErr)
      Exit.resetExitProcedure()
    }
    (code, out.toString, err.toString)
  }

  @Test
  def testWatchListsEveryEnvironment(): Unit = {
    assertEquals((0, List("Environment(org-1,env-1,prod)", "Environment(org-2,env-2,dev)")),
      run("--watch") match { case (code, out, _) => (code, out.linesIterator.toList) })
  }

  @Test
  def testLkcPrintsTheAskedLkc(): Unit = {
    assertEquals((0, "LkcMetadata(org-2,lkc-2,{region=eu})\n", ""), run("--lkc", "--org-id", "org-2", "--lkc-id", "lkc-2"))
  }

  @Test
  def testNetworkPrintsTheAskedNetwork(): Unit = {
    // env-2 picks the gcp record of the two n-1 networks.
    assertEquals((0, "NetworkMetadata(org-1,env-2,n-1,{cloud=gcp})\n", ""),
      run("--network", "--org-id", "org-1", "--env-id", "env-2", "--network-id", "n-1"))
  }

  @Test
  def testUnknownIdPrintsErrorAndExitsNonZero(): Unit = {
    // lkc-1 exists, but under org-1, so the lookup in org-2 fails.
    val (code, out, err) = run("--lkc", "--org-id", "org-2", "--lkc-id", "lkc-1")
    assertEquals((1, ""), (code, out))
    assertTrue(err.contains("Unknown LKC 'lkc-1' in organization 'org-2'"), err)
  }
}
