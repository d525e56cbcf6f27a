package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1162_0_0__AddProjectAdminCanManageRemoteRepo;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1162_0_0__AddProjectAdminCanManageRemoteRepo extends AbstractV7_1162_0_0__AddProjectAdminCanManageRemoteRepo {
}
