package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_19_0_1__RemoveXrayAdminPrivileges;

/**
 * See details at {@link AbstractV7_19_0_1__RemoveXrayAdminPrivileges}
 */
public class V7_19_0_1__RemoveXrayAdminPrivileges extends AbstractV7_19_0_1__RemoveXrayAdminPrivileges {
}
