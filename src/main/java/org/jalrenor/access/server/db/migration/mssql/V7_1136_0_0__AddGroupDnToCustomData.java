/*
 * SQL Server-package migration overriding nothing; AbstractV7_1136_0_0__AddGroupDnToCustomData
 * supplies all behavior.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1136_0_0__AddGroupDnToCustomData;

public class V7_1136_0_0__AddGroupDnToCustomData extends AbstractV7_1136_0_0__AddGroupDnToCustomData {}
