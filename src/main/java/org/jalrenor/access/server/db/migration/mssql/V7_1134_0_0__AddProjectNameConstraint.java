/*
 * SQL Server-package migration that inherits its work unchanged from
 * AbstractV7_1134_0_0__AddProjectNameConstraint.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1134_0_0__AddProjectNameConstraint;

public class V7_1134_0_0__AddProjectNameConstraint extends AbstractV7_1134_0_0__AddProjectNameConstraint {}
