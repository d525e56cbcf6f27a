package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1173_1_0__AddProjectAdminCanCreateDeleteRepo;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1173_1_0__AddProjectAdminCanCreateDeleteRepo extends AbstractV7_1173_1_0__AddProjectAdminCanCreateDeleteRepo {
}
