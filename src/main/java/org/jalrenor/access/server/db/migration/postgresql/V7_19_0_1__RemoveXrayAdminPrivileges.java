package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_19_0_1__RemoveXrayAdminPrivileges;

/**
 * @see AbstractV7_19_0_1__RemoveXrayAdminPrivileges
 */
public class V7_19_0_1__RemoveXrayAdminPrivileges extends AbstractV7_19_0_1__RemoveXrayAdminPrivileges {
}
