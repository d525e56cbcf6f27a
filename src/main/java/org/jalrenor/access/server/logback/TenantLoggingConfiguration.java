/*
 * Registers a tenant-aware Logback turbo filter when Spring builds this configuration, and only if
 * the supplied multi-tenant configuration is enabled. The filter wraps a tenant-aware sysconfig
 * built around the tenant context service. It is started and then attached to the shared logger
 * context, where Logback consults it for all logging calls.
 */
package org.jalrenor.access.server.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.turbo.TurboFilter;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import org.jalrenor.common.logging.logback.filters.contextaware.TenantAwareLoggingFilter;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TenantLoggingConfiguration {

    public TenantLoggingConfiguration(MultiTenantConfiguration config, TenantContextService tenantContextService) {
        if (config.getEnabled()) {
            // The cast assumes SLF4J is bound to Logback; with any other binding it throws
            // ClassCastException.
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            TenantAwareSysconfig tenantAwareSysconfig = new TenantAwareSysconfig.Builder()
                    .withTenantContextService(tenantContextService).build();
            TurboFilter filter = new TenantAwareLoggingFilter(tenantAwareSysconfig, "access");
            filter.start();
            loggerContext.addTurboFilter(filter);
        }
    }
}
