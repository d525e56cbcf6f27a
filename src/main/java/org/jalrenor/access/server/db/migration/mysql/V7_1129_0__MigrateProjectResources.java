package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1129_0__MigrateProjectResources;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1129_0__MigrateProjectResources extends AbstractV7_1129_0__MigrateProjectResources {
}
