/*
 * SQL Server-package subclass adding no code; its behavior is exactly that of
 * AbstractV7_1121_0_0__AddDestinationActionsToProjectAdmin.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1121_0_0__AddDestinationActionsToProjectAdmin;

public class V7_1121_0_0__AddDestinationActionsToProjectAdmin extends AbstractV7_1121_0_0__AddDestinationActionsToProjectAdmin {}
