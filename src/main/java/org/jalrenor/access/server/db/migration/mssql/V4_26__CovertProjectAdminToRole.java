/*
 * Empty SQL Server subclass; AbstractV4_26__CovertProjectAdminToRole is reused unchanged, with no
 * overrides.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_26__CovertProjectAdminToRole;

public class V4_26__CovertProjectAdminToRole extends AbstractV4_26__CovertProjectAdminToRole {

}
