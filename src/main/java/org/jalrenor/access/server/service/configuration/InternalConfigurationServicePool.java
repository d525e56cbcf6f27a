package org.jalrenor.access.server.service.configuration;

import java.util.function.Consumer;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.config.service.ConfigurationKey;
import org.jalrenor.config.service.InternalConfigurationService.ConfigurationDiffResult;

/**
 * Gives the access configuration service of the current tenant (the single one when multi-tenancy is off), and the
 * system configuration.
 */
public interface InternalConfigurationServicePool {

    AccessInternalConfigurationService getInternalConfigurationService();

    SystemConfiguration getSystemConfiguration();

    /**
     * Calls the listener on each change of the key, in every tenant's configuration.
     */
    void register(ConfigurationKey key, Consumer<ConfigurationDiffResult<AccessConfiguration>> listener);

    /**
     * Like {@link #register}, and calls the listener once now for each configuration already loaded.
     */
    void registerAndExecute(ConfigurationKey key, Consumer<ConfigurationDiffResult<AccessConfiguration>> listener);
}
