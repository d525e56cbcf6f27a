/*
 * Empty SQL Server subclass; it inherits AbstractV7_40_1_0__ReadPolicyRoleAction and changes
 * nothing.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_40_1_0__ReadPolicyRoleAction;

public class V7_40_1_0__ReadPolicyRoleAction extends AbstractV7_40_1_0__ReadPolicyRoleAction {
}
