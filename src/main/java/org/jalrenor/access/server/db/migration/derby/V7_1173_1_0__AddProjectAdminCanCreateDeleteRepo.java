/*
 * Derby-package subclass adding nothing of its own; every step comes from
 * AbstractV7_1173_1_0__AddProjectAdminCanCreateDeleteRepo.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1173_1_0__AddProjectAdminCanCreateDeleteRepo;

public class V7_1173_1_0__AddProjectAdminCanCreateDeleteRepo extends AbstractV7_1173_1_0__AddProjectAdminCanCreateDeleteRepo {}
