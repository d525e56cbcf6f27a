package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1153_1_0__MigrateMasksToBitSet;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1153_1_0__MigrateMasksToBitSet extends AbstractV7_1153_1_0__MigrateMasksToBitSet {
}
