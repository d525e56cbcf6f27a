// Stand-in for the platform's multi-tenancy library (com.jalrenor.commons.multitenantinfra), which is not published.
// Whether this service runs multi-tenant.
package com.jalrenor.commons.multitenantinfra.configuration;

public interface MultiTenantConfiguration {

    boolean getEnabled();

    String getServiceName();
}
