/*
 * Collects configuration-change callbacks keyed by configuration key and later attaches all of
 * them to one tenant's AccessInternalConfigurationService. Callbacks added through
 * addConfigKeyAction are handed to register, and those added through addExecutableConfigKeyActions
 * to registerAndExecute. registerConfigKeysForTenant only sees what the maps hold when it is
 * called, so callbacks must be added before a tenant is registered.
 */
package org.jalrenor.access.server.service.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.config.service.ConfigurationKey;
import org.jalrenor.config.service.InternalConfigurationService;
import org.springframework.stereotype.Service;

@Service
public class TenantInternalConfigurationRegistrationHandler {
    /**
     * Concurrent maps let callbacks be added while another thread iterates them; adding a second
     * callback for the same key replaces the first.
     */
    private final Map<ConfigurationKey, Consumer<InternalConfigurationService.ConfigurationDiffResult<AccessConfiguration>>> configKeyActions = new ConcurrentHashMap<>();
    private final Map<ConfigurationKey, Consumer<InternalConfigurationService.ConfigurationDiffResult<AccessConfiguration>>> executableConfigKeyActions = new ConcurrentHashMap<>();

    public void addConfigKeyAction(ConfigurationKey key, Consumer<InternalConfigurationService.ConfigurationDiffResult<AccessConfiguration>> onChange) {
        configKeyActions.put(key, onChange);
    }

    public void addExecutableConfigKeyActions(ConfigurationKey key, Consumer<InternalConfigurationService.ConfigurationDiffResult<AccessConfiguration>> onChange) {
        executableConfigKeyActions.put(key, onChange);
    }

    public void registerConfigKeysForTenant(AccessInternalConfigurationService internalConfigurationService) {
        configKeyActions.forEach(internalConfigurationService::register);
        // Plain registrations are all made before the executable ones.
        executableConfigKeyActions.forEach(internalConfigurationService::registerAndExecute);
    }
}
