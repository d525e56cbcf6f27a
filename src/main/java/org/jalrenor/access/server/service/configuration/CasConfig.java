/*
 * Reads the CAS client settings once, at construction, into final fields, so the values stay fixed
 * for the life of the object.
 */
package org.jalrenor.access.server.service.configuration;

import com.jalrenor.sysconf.SysConfig;

import lombok.Getter;

/**
 * Settings of the CAS event bus client, from system.yaml.
 */
@Getter
public class CasConfig {
    /**
     * Timeouts are in milliseconds; the defaults are 5 s to connect and 30 s each for the socket
     * and the response.
     */
    private final int connectionTimeoutMs;
    private final int socketTimeoutMs;
    private final int responseTimeoutMs;
    private final boolean outboxPublishEnabled;

    public CasConfig(SysConfig sysConfig) {
        connectionTimeoutMs = sysConfig.getInt("access.cas.connectionTimeoutMs", 5000);
        socketTimeoutMs = sysConfig.getInt("access.cas.socketTimeoutMs", 30000);
        responseTimeoutMs = sysConfig.getInt("access.cas.responseTimeoutMs", 30000);
        // Outbox publishing stays off unless the key is set to true.
        outboxPublishEnabled = sysConfig.getBoolean("access.cas.outbox.publish.enabled", false);
    }
}
