/*
 * Empty SQL Server subclass; it takes AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId
 * unchanged and adds no SQL of its own.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId;

public class V7_60_0_0__EnvironmentRoleEntityBothNameAndId extends AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId {

}
