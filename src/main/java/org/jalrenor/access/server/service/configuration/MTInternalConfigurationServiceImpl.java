/*
 * A tenant's configuration service, which adds no behaviour of its own. It only passes its nine
 * dependencies, unchanged and in order, to InternalConfigurationServiceImpl. Its separate type
 * lets it be created per tenant by its holder, apart from the single shared service.
 */
package org.jalrenor.access.server.service.configuration;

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

/**
 * The access configuration service of one tenant: created per tenant by {@link TenantAwareInternalConfigurationService}
 * rather than by Spring, so it is initialized and reloaded by its holder.
 */
public class MTInternalConfigurationServiceImpl extends InternalConfigurationServiceImpl {

    /**
     * The parameters mirror the superclass constructor one for one. A dependency added there must
     * also be added here and passed on in the same position.
     */
    public MTInternalConfigurationServiceImpl(ConfigurationStorageService<AccessConfiguration> configurationStorageService,
            AccessHome accessHome, ApplicationEventPublisher publisher, ModelMappingHelper modelMappingHelper,
            DiffFunctions diffFunctions, AccessSystemConfigurationImpl accessSystemConfig,
            MultiTenantService multiTenantService, DistributedLockService lockService,
            AccessNodeIdProvider nodeIdProvider) {
        super(configurationStorageService, accessHome, publisher, modelMappingHelper, diffFunctions, accessSystemConfig,
                multiTenantService, lockService, nodeIdProvider);
    }
}
