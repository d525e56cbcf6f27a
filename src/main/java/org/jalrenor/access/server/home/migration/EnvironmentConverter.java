/*
 * Narrows the generic migratable config converter contract to EnvironmentConfig, adding no
 * members.
 */
package org.jalrenor.access.server.home.migration;

import org.jalrenor.access.migration.api.MigratableConfigConverter;

public interface EnvironmentConverter extends MigratableConfigConverter<EnvironmentConfig> {
}
