package org.jalrenor.access.server.service.configuration;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessSystemConfigurationImpl;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.lock.DistributedLockService;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.config.service.ConfigurationStorageService;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Provides an internal configuration service implementation based on the current Spring Application Context (Tenant).
 */
@Slf4j
@Lazy
@Service
@Scope("prototype")
public class TenantAwareInternalConfigurationService {

    private final MultiTenantService multiTenantService;
    private final InternalConfigurationServiceImpl internalConfigurationService;
    private final AccessSystemConfigurationImpl accessSystemConfig;

    public TenantAwareInternalConfigurationService(ConfigurationStorageService<AccessConfiguration> configurationStorageService,
                                                   AccessHome accessHome,
                                                   ApplicationEventPublisher publisher,
                                                   ModelMappingHelper modelMappingHelper,
                                                   DiffFunctions diffFunctions,
                                                   AccessSystemConfigurationImpl accessSystemConfig, MultiTenantService multiTenantService,
                                                   DistributedLockService lockService, AccessNodeIdProvider nodeIdProvider) {
        this.multiTenantService = multiTenantService;
        this.accessSystemConfig = accessSystemConfig;
        // Built here rather than injected, so each prototype instance owns its own
        // MTInternalConfigurationServiceImpl wired with the tenant-aware services passed in.
        this.internalConfigurationService = new MTInternalConfigurationServiceImpl(
                configurationStorageService, accessHome, publisher, modelMappingHelper, diffFunctions, accessSystemConfig,
                multiTenantService, lockService, nodeIdProvider);
    }

    /**
     * Returns the internal configuration service implementation of this instance.<br>
     * The service is initialized when the Access YAML patch is enabled, and reloaded from the DB on each call.<br>
     * @return An internal configuration service implementation based on the current Spring Application Context (Tenant).
     */
    public AccessInternalConfigurationService getInternalConfigurationService(){
        // Every call re-initializes or reloads the same instance held by this bean; no new object
        // is created per call.
        log.info("Creating new internal configuration service for tenant - {}", multiTenantService.getTenantId());

        // When the Access YAML patch is enabled the configuration has to be initialized first.
        if(accessSystemConfig.isAccessYamlPatchEnabled()){
            log.info("Access YAML patch is enabled, initializing internal configuration service for tenant - {}", multiTenantService.getTenantId());
            // init runs on every call while the patch is enabled, not just the first, and always
            // before the reload below.
            internalConfigurationService.init();
        }

        // Runs on every call, even right after init, so callers always get state freshly read from
        // the DB.
        internalConfigurationService.reloadFromDb();
        return internalConfigurationService;
    }
}
