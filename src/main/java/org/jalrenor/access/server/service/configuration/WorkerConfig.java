/*
 * Reads the worker client settings from system.yaml once, in the constructor. The client is
 * disabled by default, with a 60-second connection timeout and 600-second token rotation.
 */
package org.jalrenor.access.server.service.configuration;

import com.jalrenor.sysconf.SysConfig;

import lombok.Getter;

/**
 * Settings of the worker service client, from system.yaml.
 */
@Getter
public class WorkerConfig {
    private final boolean enabled;
    private final int connectionTimeoutSeconds;
    private final long tokenRotationSeconds;

    public WorkerConfig(SysConfig sysConfig) {
        enabled = sysConfig.getBoolean("access.worker.enabled", false);
        connectionTimeoutSeconds = sysConfig.getInt("access.worker.connectionTimeoutSeconds", 60);
        tokenRotationSeconds = sysConfig.getLong("access.worker.tokenRotationSeconds", 600L);
    }

    /**
     * Lombok's generated getter for this boolean is isEnabled, so this method adds the getEnabled
     * spelling. Callers may use either one.
     */
    public boolean getEnabled() {
        return enabled;
    }
}
