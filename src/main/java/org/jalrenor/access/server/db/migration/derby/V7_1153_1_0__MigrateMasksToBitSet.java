/*
 * Derby-package migration that inherits all behavior from
 * AbstractV7_1153_1_0__MigrateMasksToBitSet without overriding anything.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1153_1_0__MigrateMasksToBitSet;

public class V7_1153_1_0__MigrateMasksToBitSet extends AbstractV7_1153_1_0__MigrateMasksToBitSet {}
