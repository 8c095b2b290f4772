/*
 * Wraps the optional Authorizer for single and batched checks against literal resource patterns.
 * Without an authorizer, both methods allow everything.
 */
package kafka.server

import java.util.Collections

import org.apache.kafka.common.acl.AclOperation
import org.apache.kafka.common.resource.{PatternType, ResourcePattern, ResourceType}
import org.apache.kafka.common.requests.RequestContext
import org.apache.kafka.server.authorizer.{Action, AuthorizationResult, Authorizer}

import scala.jdk.CollectionConverters._

/**
 * Asks the configured authorizer; with none configured every action is allowed.
 */
class AuthHelper(authorizer: Option[Authorizer]) {

  def authorize(requestContext: RequestContext,
                operation: AclOperation,
                resourceType: ResourceType,
                resourceName: String,
                logIfDenied: Boolean = true): Boolean = {
    // forall on None is true, which allows the action when no authorizer is configured; otherwise
    // one Action with a count of 1 is checked.
    authorizer.forall { authZ =>
      val action = new Action(operation, new ResourcePattern(resourceType, resourceName, PatternType.LITERAL), 1, true, logIfDenied)
      authZ.authorize(requestContext, Collections.singletonList(action)).get(0) == AuthorizationResult.ALLOWED
    }
  }

  /**
   * The names of the resources the caller may perform the operation on, each name asked once.
   */
  def filterByAuthorized[T](requestContext: RequestContext,
                            operation: AclOperation,
                            resourceType: ResourceType,
                            resources: Iterable[T],
                            logIfDenied: Boolean = true)(resourceName: T => String): Set[String] = {
    // Duplicates are removed so that each name becomes one Action; for topics a, b, a only a and b
    // are checked.
    val names = resources.map(resourceName).toSeq.distinct
    authorizer match {
      case None => names.toSet
      case Some(authZ) =>
        val actions = names.map(name =>
          new Action(operation, new ResourcePattern(resourceType, name, PatternType.LITERAL), 1, true, logIfDenied))
        // The zip pairs each name with the result at the same position, which relies on the
        // authorizer returning results in the order of the actions.
        names.zip(authZ.authorize(requestContext, actions.asJava).asScala)
          .collect { case (name, AuthorizationResult.ALLOWED) => name }
          .toSet
    }
  }
}
