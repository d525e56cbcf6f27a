/*
 * Empty SQL Server subclass; it inherits AbstractV4_25__AddGlobalRolesMask and overrides nothing.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_25__AddGlobalRolesMask;

public class V4_25__AddGlobalRolesMask extends AbstractV4_25__AddGlobalRolesMask {
}
