/*
 * SQL Server-package migration that adds no code and runs
 * AbstractV7_104_2__CreateProjectsTableAndCopyProjects exactly as defined.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_104_2__CreateProjectsTableAndCopyProjects;

public class V7_104_2__CreateProjectsTableAndCopyProjects extends AbstractV7_104_2__CreateProjectsTableAndCopyProjects {}
