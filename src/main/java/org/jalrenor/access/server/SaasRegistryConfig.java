/*
 * Registers the SaaS registry service only when both MultiTenantCondition and
 * SaasRegistryCondition match, since Spring requires every condition listed in @Conditional to
 * pass. Otherwise no SaasRegistryService bean is created.
 */
package org.jalrenor.access.server;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.multitenant.MultiTenantCondition;
import org.jalrenor.access.server.service.saas.registry.SaasRegistryCondition;
import org.jalrenor.access.server.service.saas.registry.SaasRegistryService;
import org.jalrenor.access.server.service.saas.registry.SaasRegistryServiceImpl;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SaasRegistryConfig {

    @Conditional({MultiTenantCondition.class, SaasRegistryCondition.class})
    @Bean
    public SaasRegistryService getSaasRegistryService(MultiTenantService multiTenantService, SystemConfiguration systemConfig) {
        // The implementation receives the multi-tenant service and system configuration as
        // injected, with no further setup here.
        return new SaasRegistryServiceImpl(multiTenantService, systemConfig);
    }

}
