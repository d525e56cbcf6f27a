package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_12__RenameDefaultProjectConfiguration;

/**
 * See AbstractV4_12__RenameDefaultProjectConfiguration description.
 */
public class V4_12__RenameDefaultProjectConfiguration extends AbstractV4_12__RenameDefaultProjectConfiguration {
}
