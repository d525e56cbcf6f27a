/*
 * Matches only when access.onemodel.enabled is true in the system config, treating a missing
 * setting as false.
 */
package org.jalrenor.access.server.service.onemodel;

import com.jalrenor.sysconf.SysConfig;

import org.jalrenor.access.server.service.SystemConfigCondition;

public class OneModelCondition extends SystemConfigCondition {

    @Override
    public boolean matches(SysConfig config) {
        return config.getBoolean("access.onemodel.enabled", false);
    }
}
