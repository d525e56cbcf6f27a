package org.jalrenor.access.server.service.configuration;

import java.io.IOException;
import java.util.function.UnaryOperator;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.common.InvalidConfigurationValuesException;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.config.service.InternalConfigurationService;

/**
 * The access configuration (the YAML document kept in the database) of the current tenant.
 */
public interface AccessInternalConfigurationService
        extends InternalConfigurationService<AccessConfiguration, MutableAccessConfiguration> {

    /**
     * Applies the function to a copy of the latest stored configuration, under a cluster-wide lock, and stores the
     * result.
     *
     * @return false when the function returned null (nothing to change)
     */
    boolean atomicUpdateConfiguration(UnaryOperator<MutableAccessConfiguration> accessConfigurationFunction);

    /**
     * @param ignorePublishError true to log, rather than throw, a failure of a change listener
     */
    boolean atomicUpdateConfiguration(UnaryOperator<MutableAccessConfiguration> accessConfigurationFunction,
            boolean ignorePublishError);

    /**
     * Merges a partial YAML document into the configuration; invalid values are rejected.
     */
    void patchingConfigurationFromAPI(String yamlToMerge, DiffFunctions diffFunctions)
            throws InvalidConfigurationValuesException;

    /**
     * Replaces the configuration with a whole YAML document, migrated to the current schema; invalid values are
     * rejected.
     */
    void migrateValidateAndUpdateConfiguration(String newYamlConfig) throws InvalidConfigurationValuesException;

    SystemConfiguration getSystemConfiguration();

    /**
     * Writes the current configuration to the home's etc folder.
     */
    void saveCurrentConfigurationToFile() throws IOException;
}
