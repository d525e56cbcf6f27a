/*
 * Matches only when the system config flag access.multiTenant.enabled is true; an absent flag
 * counts as false.
 */
package org.jalrenor.access.server.service.multitenant;

import com.jalrenor.sysconf.SysConfig;

import org.jalrenor.access.server.service.SystemConfigCondition;

public class MultiTenantCondition extends SystemConfigCondition {

    @Override
    public boolean matches(SysConfig config) {
        return config.getBoolean("access.multiTenant.enabled", false);
    }
}
