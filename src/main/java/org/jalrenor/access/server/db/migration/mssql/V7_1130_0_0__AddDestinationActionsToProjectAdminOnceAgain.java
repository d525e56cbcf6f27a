/*
 * SQL Server-package migration adding nothing of its own; all of its work is inherited unchanged
 * from AbstractV7_1130_0_0__AddDestinationActionsToProjectAdminOnceAgain.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1130_0_0__AddDestinationActionsToProjectAdminOnceAgain;

public class V7_1130_0_0__AddDestinationActionsToProjectAdminOnceAgain
        extends AbstractV7_1130_0_0__AddDestinationActionsToProjectAdminOnceAgain {}
