/*
 * Defines the JFConnect client Spring bean for entitlements. When JFConnect is disabled in the
 * system configuration, the bean is null. In multitenant mode it builds a client with a shared
 * executor, where tenant id, node id, service id and token provider come from suppliers. Otherwise
 * it builds a single client with node id, service id, metrics flag and token provider fixed at
 * startup.
 */
package org.jalrenor.access.server.service.jfconnect;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.jfconnect.client.JFConnectClient;
import org.jalrenor.jfconnect.client.JFConnectClientBuilder;
import org.jalrenor.jfconnect.client.JFConnectClientBuilderImpl;
import org.jalrenor.jfconnect.client.JFConnectMTClient;
import org.jalrenor.jfconnect.client.TokenProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public class JfConnectConfiguration {
    private final SystemService systemService;
    private final AccessInternalConfigurationService configurationService;
    private final InternalTokenService internalTokenService;
    private final MultiTenantService multiTenantService;

    @Autowired
    public JfConnectConfiguration(SystemService systemService,
                                      AccessInternalConfigurationService configurationService,
                                      InternalTokenService internalTokenService,
                                      MultiTenantService multiTenantService) {
        this.systemService = systemService;
        this.configurationService = configurationService;
        this.internalTokenService = internalTokenService;
        this.multiTenantService = multiTenantService;
    }

    @Bean
    public JFConnectClient jfConnectClient() {
        // Returns null instead of throwing, so code that injects this bean must accept a missing
        // client; the log names both configuration keys that control the flag.
        if (!configurationService.getSystemConfiguration().isJFConnectEnabled()) {
            log.info("JFCON entitlements are disabled. {} and {} are false or undefined", "jfconnect.enabled", "jflink.enabled");
            return null;
        }
        log.info("JFCON client for entitlements initialization...");
        return getJfConnectClient();
    }

    private JFConnectClient getJfConnectClient() {
        JFConnectClientBuilder jfConnectClientBuilder =
                JFConnectClientBuilderImpl.newBuilder()
                        .routerPort(configurationService.getSystemConfiguration().getRouterPort());

        if (multiTenantService.isEnabled()) {
            // The router port is set on the builder before either branch, so both kinds of client
            // use it; only the multitenant branch sets a shared executor.
            JFConnectMTClient jfConnectMTClient = getJfConnectMTClient(jfConnectClientBuilder.setIsExecutorShared(true));
            log.info("JFCON multi tenant client for entitlements was initiated.");
            return jfConnectMTClient;
        } else {
            // These values are read once at startup, and the token provider is bound to the tenant
            // id read now, unlike the supplier-based multitenant client.
            jfConnectClientBuilder.nodeId(systemService.getAccessNodeId())
                    .serviceId(systemService.getAccessServiceId().getFormattedName())
                    .enableMetricsConfig(configurationService.getSystemConfiguration().isMetricsEnabled())
                    .tokenProvider(new JFConnectTokenProvider(internalTokenService, systemService, multiTenantService, multiTenantService.getTenantId()));

            JFConnectClient jfConnectClient = jfConnectClientBuilder.create();
            log.info("JFCON client for entitlements was initiated.");
            return jfConnectClient;
        }
    }

    private JFConnectMTClient getJfConnectMTClient(JFConnectClientBuilder jfConnectClientBuilder) {
        // Each supplier reads its value each time it is invoked, so the result depends on the
        // tenant context active at that moment rather than at startup.
        Supplier<String> tenantIdSupplier = () -> multiTenantService.getTenantId();
        Supplier<String> nodeIdSupplier = () -> systemService.getAccessNodeId();
        Supplier<String> serviceIdSupplier = () -> systemService.getAccessServiceId().getFormattedName();
        // Each invocation creates a new token provider bound to the tenant id current at that
        // time.
        Supplier<TokenProvider> tokenProviderSupplier = () ->
                new JFConnectTokenProvider(internalTokenService, systemService, multiTenantService, multiTenantService.getTenantId());

        // The multitenant client gets no metrics setting, node id or service id from the builder;
        // it gets them only through these suppliers.
        return new JFConnectMTClient(jfConnectClientBuilder, tenantIdSupplier, nodeIdSupplier, serviceIdSupplier, tokenProviderSupplier);
    }
}
