// Stand-in for the platform's multi-tenancy library (com.jalrenor.commons.multitenantinfra), which is not published.
// Reads the service's multi-tenant switch ({@code <service>.multiTenant.enabled}) from system.yaml.
package com.jalrenor.commons.multitenantinfra.configuration;

import com.jalrenor.sysconf.SysConfig;

public class MultiTenantConfigurationImpl implements MultiTenantConfiguration {
    private final boolean enabled;
    private final String serviceName;

    public MultiTenantConfigurationImpl(SysConfig sysConfig, String serviceName) {
        this.serviceName = serviceName;
        this.enabled = sysConfig.getBoolean(serviceName + ".multiTenant.enabled", false);
    }

    @Override
    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }
}
