/*
 * Matches only when system config sets shared.runtime.isSaas to true; an absent key counts as
 * false.
 */
package org.jalrenor.access.server.service.saas;

import com.jalrenor.sysconf.SysConfig;

import org.jalrenor.access.server.service.SystemConfigCondition;

public class SaasCondition extends SystemConfigCondition {

    @Override
    public boolean matches(SysConfig config) {
        return config.getBoolean("shared.runtime.isSaas", false);
    }
}
