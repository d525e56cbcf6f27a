/*
 * Sends configuration reads and listener registrations either to the single shared service or to
 * per-tenant services. In multi-tenant mode, every listener is kept by the registration handler,
 * so a tenant service created later is given the same keys. Services created so far are kept in a
 * map keyed by tenant id, and new listeners are applied to them directly. The end of a tenant's
 * database migration triggers creation of that tenant's service.
 */
package org.jalrenor.access.server.service.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.multitenant.MigrationListener;
import org.jalrenor.access.server.service.multitenant.TenantDbMigrationListenerOrder;
import org.jalrenor.config.service.ConfigurationKey;
import org.jalrenor.config.service.InternalConfigurationService.ConfigurationDiffResult;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Single-tenant: the one {@link InternalConfigurationServiceImpl}. Multi-tenant: one configuration service per tenant,
 * created on the tenant's first use (at the latest once the tenant's database is migrated), with the listeners
 * registered so far.
 */
@Service
public class InternalConfigurationServicePoolImpl implements InternalConfigurationServicePool, MigrationListener {

    private final InternalConfigurationServiceImpl configurationService;
    private final SystemConfiguration systemConfiguration;
    private final MultiTenantService multiTenantService;
    private final ObjectProvider<TenantAwareInternalConfigurationService> tenantConfigurationServices;
    private final TenantInternalConfigurationRegistrationHandler registrationHandler;
    /**
     * Holds only tenants whose service has been created. computeIfAbsent on this concurrent map
     * creates at most one service per tenant id, even when first calls race.
     */
    private final Map<String, AccessInternalConfigurationService> tenantServices = new ConcurrentHashMap<>();

    public InternalConfigurationServicePoolImpl(InternalConfigurationServiceImpl configurationService,
            SystemConfiguration systemConfiguration, MultiTenantService multiTenantService,
            ObjectProvider<TenantAwareInternalConfigurationService> tenantConfigurationServices,
            TenantInternalConfigurationRegistrationHandler registrationHandler) {
        this.configurationService = configurationService;
        this.systemConfiguration = systemConfiguration;
        this.multiTenantService = multiTenantService;
        this.tenantConfigurationServices = tenantConfigurationServices;
        this.registrationHandler = registrationHandler;
    }

    @Override
    public AccessInternalConfigurationService getInternalConfigurationService() {
        // When multi-tenancy is off, the tenant map is never touched.
        if (!multiTenantService.isEnabled()) {
            return configurationService;
        }
        // The tenant id comes from the current call's tenant context, so the same call returns
        // different services in different tenants.
        return tenantServices.computeIfAbsent(multiTenantService.getTenantId(), tenantId -> {
            // A new holder is requested from the provider for each new tenant, and the tenant's
            // configuration service is taken from it.
            AccessInternalConfigurationService service =
                    tenantConfigurationServices.getObject().getInternalConfigurationService();
            // Listeners recorded by register and registerAndExecute are attached before the
            // service is stored and returned. Callers therefore never get a tenant service without
            // them.
            registrationHandler.registerConfigKeysForTenant(service);
            return service;
        });
    }

    @Override
    public SystemConfiguration getSystemConfiguration() {
        return systemConfiguration;
    }

    @Override
    public void register(ConfigurationKey key, Consumer<ConfigurationDiffResult<AccessConfiguration>> listener) {
        if (!multiTenantService.isEnabled()) {
            configurationService.register(key, listener);
            return;
        }
        // Recorded first for tenants created later, then applied to each tenant service that
        // already exists.
        registrationHandler.addConfigKeyAction(key, listener);
        tenantServices.values().forEach(service -> service.register(key, listener));
    }

    @Override
    public void registerAndExecute(ConfigurationKey key, Consumer<ConfigurationDiffResult<AccessConfiguration>> listener) {
        if (!multiTenantService.isEnabled()) {
            configurationService.registerAndExecute(key, listener);
            return;
        }
        // Same split as register. The handler keeps the key as one to execute, and existing tenant
        // services run the listener now.
        registrationHandler.addExecutableConfigKeyActions(key, listener);
        tenantServices.values().forEach(service -> service.registerAndExecute(key, listener));
    }

    /**
     * Loads the configuration of the tenant whose database was just migrated.
     */
    @Override
    public void onTenantDBMigrationCompleted() {
        // The result is discarded: the call is made only to create the current tenant's service,
        // and register its listeners, if it does not exist yet.
        if (multiTenantService.isEnabled()) {
            getInternalConfigurationService();
        }
    }

    @Override
    public TenantDbMigrationListenerOrder getMigrationListenerOrder() {
        // Places this listener among the other tenant migration listeners.
        return TenantDbMigrationListenerOrder.INTERNAL_CONFIGURATION_SERVICE_POOL;
    }
}
