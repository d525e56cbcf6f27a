package org.jalrenor.access.server.service.configuration;

import com.jalrenor.sysconf.SysConfig;

import lombok.Getter;

/**
 * Event client settings from system.yaml; 0 means unset (the access configuration's value applies).
 */
@Getter
public class EventConfigSpec {
    private final int connectionTimeoutSeconds;
    private final long tokenRotationSeconds;

    public EventConfigSpec(SysConfig sysConfig) {
        connectionTimeoutSeconds = sysConfig.getInt("access.events.connectionTimeoutSeconds", 0);
        tokenRotationSeconds = sysConfig.getLong("access.events.tokenRotationSeconds", 0L);
    }
}
