// Stand-in for the multi-tenant security plug-in, which this program can't have (see README): the principal
// that its principal builder gives a tenant's connection.
package io.confluent.kafka.multitenant

import org.apache.kafka.common.security.auth.KafkaPrincipal

/**
 * The tenant a principal belongs to.
 */
case class TenantMetadata(tenantName: String, isHealthcheckTenant: Boolean)

class MultiTenantPrincipal(user: String, metadata: TenantMetadata) extends KafkaPrincipal(KafkaPrincipal.USER_TYPE, user) {
  def tenantMetadata(): TenantMetadata = metadata
}
