package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1155_0_0__CreateLifecyclesFromExistingEnvironments;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1155_0_0__CreateLifecyclesFromExistingEnvironments extends AbstractV7_1155_0_0__CreateLifecyclesFromExistingEnvironments {
}
