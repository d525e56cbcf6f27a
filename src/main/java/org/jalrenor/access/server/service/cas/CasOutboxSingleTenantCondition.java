package org.jalrenor.access.server.service.cas;

import com.jalrenor.sysconf.SysConfig;

import org.jalrenor.access.server.service.SystemConfigCondition;

/**
 * Matches when CAS is enabled and multi-tenancy is <em>not</em> enabled,
 * activating the single-tenant outbox scheduling path.
 */
public class CasOutboxSingleTenantCondition extends SystemConfigCondition {

    static final String MULTI_TENANT_ENABLED_KEY = "access.multiTenant.enabled";

    @Override
    public boolean matches(SysConfig config) {
        // Both keys default to false, so a missing multi-tenant key counts as single-tenant. The
        // condition never matches while MT is enabled.
        return config.getBoolean("access.cas.enabled", false)
                && !config.getBoolean(MULTI_TENANT_ENABLED_KEY, false);
    }
}
