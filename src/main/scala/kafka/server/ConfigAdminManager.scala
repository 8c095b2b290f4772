/*
 * Reports whether any element repeats, stopping at the first repeat.
 */
package kafka.server

object ConfigAdminManager {
  def containsDuplicates[T](iterable: Iterable[T]): Boolean = {
    val previous = new java.util.HashSet[T]()
    // HashSet.add returns false for an element already seen, which ends forall.
    !iterable.forall(previous.add)
  }
}
