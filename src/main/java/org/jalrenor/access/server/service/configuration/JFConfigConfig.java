package org.jalrenor.access.server.service.configuration;

import com.jalrenor.sysconf.SysConfig;

import lombok.Getter;

import org.jalrenor.access.multitenant.MultiTenantService;

/**
 * Settings of the JFConfig (central configuration store) client. Whether it is used is read for the current tenant
 * from the tenant registry first, then from system.yaml; the other settings come from system.yaml.
 */
public class JFConfigConfig {
    static final String ENABLED_KEY = "access.jfconfig.enabled";

    private final SysConfig sysConfig;
    private final MultiTenantService multiTenantService;
    @Getter
    private final long grpcTimeout;
    @Getter
    private final int maxInboundMessageSize;
    @Getter
    private final int importTimeout;
    private final boolean sharedGrpcChannel;

    public JFConfigConfig(SysConfig sysConfig, MultiTenantService multiTenantService) {
        this.sysConfig = sysConfig;
        this.multiTenantService = multiTenantService;
        grpcTimeout = sysConfig.getLong("access.jfconfig.grpcTimeoutSecs", 30L);
        maxInboundMessageSize = sysConfig.getInt("access.jfconfig.maxInboundMessageSize", 4 * 1024 * 1024);
        importTimeout = sysConfig.getInt("access.jfconfig.importTimeoutSecs", 300);
        sharedGrpcChannel = sysConfig.getBoolean("access.jfconfig.useSharedGrpcChannel", true);
    }

    public boolean isEnabled() {
        return multiTenantService.getValueByKey(ENABLED_KEY)
                .filter(value -> !value.isBlank())
                .map(Boolean::parseBoolean)
                .orElseGet(() -> sysConfig.getBoolean(ENABLED_KEY, false));
    }

    public boolean useSharedGrpcChannel() {
        return sharedGrpcChannel;
    }
}
