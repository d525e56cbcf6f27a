package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_1153_1_0__MigrateMasksToBitSet;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_1153_1_0__MigrateMasksToBitSet extends AbstractV7_1153_1_0__MigrateMasksToBitSet {
}
