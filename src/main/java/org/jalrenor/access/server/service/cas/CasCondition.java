/*
 * Turns the CAS beans on from one boolean system setting.
 */
package org.jalrenor.access.server.service.cas;

import com.jalrenor.sysconf.SysConfig;

import org.jalrenor.access.server.service.SystemConfigCondition;

/**
 * Activates when {@code access.cas.enabled=true}.
 */
public class CasCondition extends SystemConfigCondition {

    @Override
    public boolean matches(SysConfig config) {
        // An absent key reads as false, so CAS stays off unless set.
        return config.getBoolean("access.cas.enabled", false);
    }
}
