package org.jalrenor.access.multitenant;

/**
 * Names the tenant that events are published for.
 */
public interface TenantContextProvider {

    String getTenantId();
}
