// Stand-in for the K2 storage service's client, which this program can't have (see README).
package io.confluent.k2.kafka

import java.time.Duration
import java.util.concurrent.{CompletableFuture, Executor, TimeUnit}

/**
 * The result of a call to K2. A failed call still carries a result for what it was given, beside its throwable.
 */
final class K2Future[T] private (completion: CompletableFuture[(T, Throwable)]) {

  /**
   * Runs the action on the executor with the result and the throwable, as they were completed.
   */
  def whenCompleteAsyncRaw(action: (T, Throwable) => Unit, executor: Executor): Unit = {
    completion.thenAcceptAsync(resultAndThrowable => action(resultAndThrowable._1, resultAndThrowable._2), executor)
  }

  /**
   * Waits for the result, and throws the call's throwable if it failed.
   */
  def block(timeout: Duration): T = {
    val (result, throwable) = completion.get(timeout.toMillis, TimeUnit.MILLISECONDS)
    if (throwable != null) throw throwable
    result
  }
}

object K2Future {
  def completed[T](result: T): K2Future[T] = new K2Future(CompletableFuture.completedFuture((result, null)))

  def failed[T](result: T, throwable: Throwable): K2Future[T] = new K2Future(CompletableFuture.completedFuture((result, throwable)))

  /**
   * Runs the call; if it throws, the future fails with the throwable and the result that the call gives for its
   * input on that throwable.
   */
  def call[T](resultOnFailure: Throwable => T)(body: => T): K2Future[T] = {
    try completed(body) catch {
      case e: Exception => failed(resultOnFailure(e), e)
    }
  }
}
