/*
 * Derby-package subclass adding nothing; every step comes unchanged from
 * AbstractV7_1162_0_0__AddProjectAdminCanManageRemoteRepo.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1162_0_0__AddProjectAdminCanManageRemoteRepo;

public class V7_1162_0_0__AddProjectAdminCanManageRemoteRepo extends AbstractV7_1162_0_0__AddProjectAdminCanManageRemoteRepo {}
