package org.jalrenor.access.migration.api;

import java.util.List;

/**
 * One version of a migratable configuration, with the converters that bring the previous version to it.
 */
public interface MigratableConfigVersion {

    String getVersionString();

    /**
     * All versions of the configuration, oldest first; the last one is the current version.
     */
    List<MigratableConfigVersion> allVersions();

    /**
     * The converters to run, in order, when migrating to this version.
     */
    @SuppressWarnings("rawtypes")
    List<? extends MigratableConfigConverter> getConverters();
}
