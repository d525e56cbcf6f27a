/*
 * Supplies the settings for the "access" database through the shared DbProperties base. When no
 * other value is configured, it sets the pool limits to 100 active and 10 idle connections.
 */
package org.jalrenor.access.server.db.config;

import com.jalrenor.sysconf.SysConfig;

import org.jalrenor.storage.DbProperties;

public class AccessDbProperties extends DbProperties {
    private static final int DEFAULT_MAX_ACTIVE_CONNECTIONS = 100;
    private static final int DEFAULT_MAX_IDLE_CONNECTIONS = 10;

    public AccessDbProperties(SysConfig sysConfig, String defaultDbHome, String defaultDbLog) {
        super(sysConfig, defaultDbHome, defaultDbLog, "access");
    }

    @Override
    protected int getDefaultMaxActiveConnections() {
        return DEFAULT_MAX_ACTIVE_CONNECTIONS;
    }

    @Override
    protected int getDefaultMaxIdleConnections() {
        return DEFAULT_MAX_IDLE_CONNECTIONS;
    }
}
