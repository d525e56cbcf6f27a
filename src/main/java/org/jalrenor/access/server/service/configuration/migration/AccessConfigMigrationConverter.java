package org.jalrenor.access.server.service.configuration.migration;

import org.jalrenor.access.migration.api.MigratableConfigConverter;

/**
 * Generic marker abstraction for all converter. This is used to enforce each converter to have the same context
 * and to dictate the config type that can be migrated
 */
public interface AccessConfigMigrationConverter extends MigratableConfigConverter<AccessConfigMigration> {
}
