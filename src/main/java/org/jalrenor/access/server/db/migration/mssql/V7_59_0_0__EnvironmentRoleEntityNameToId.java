/*
 * Empty SQL Server subclass; AbstractV7_59_0_0__EnvironmentRoleEntityNameToId runs as inherited,
 * and nothing is overridden.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_59_0_0__EnvironmentRoleEntityNameToId;

public class V7_59_0_0__EnvironmentRoleEntityNameToId extends AbstractV7_59_0_0__EnvironmentRoleEntityNameToId {

}
