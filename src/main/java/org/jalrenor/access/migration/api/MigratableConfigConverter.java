package org.jalrenor.access.migration.api;

/**
 * One conversion step of a configuration version.
 */
public interface MigratableConfigConverter<T extends MigratableConfig> {

    /**
     * Changes the configuration in place.
     */
    void convert(T config);
}
