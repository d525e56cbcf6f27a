package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_12__RenameDefaultProjectConfiguration;

/**
 * @see AbstractV4_12__RenameDefaultProjectConfiguration
 */
public class V4_12__RenameDefaultProjectConfiguration extends AbstractV4_12__RenameDefaultProjectConfiguration {
}
