// Stand-in for the multi-tenant security plug-in, which this program can't have (see README): its principal builder,
// which signs every connection in as the one tenant that the broker settings name.
package io.confluent.kafka.multitenant

import java.util

import org.apache.kafka.common.Configurable
import org.apache.kafka.common.security.auth.{AuthenticationContext, KafkaPrincipal, KafkaPrincipalBuilder}

/**
 * Signs each connection in as the tenant `multitenant.tenant.name`, the healthcheck tenant when
 * `multitenant.tenant.healthcheck` is true; ANONYMOUS when no tenant is named.
 */
class MultiTenantPrincipalBuilder extends KafkaPrincipalBuilder with Configurable {
  private var tenant: Option[TenantMetadata] = None

  override def configure(configs: util.Map[String, _]): Unit = {
    def value(name: String): Option[String] = Option(configs.get(name)).map(_.toString.trim).filter(_.nonEmpty)
    tenant = value("multitenant.tenant.name").map(TenantMetadata(_, value("multitenant.tenant.healthcheck").exists(_.toBoolean)))
  }

  override def build(context: AuthenticationContext): KafkaPrincipal =
    tenant.map(metadata => new MultiTenantPrincipal(metadata.tenantName, metadata)).getOrElse(KafkaPrincipal.ANONYMOUS)
}
