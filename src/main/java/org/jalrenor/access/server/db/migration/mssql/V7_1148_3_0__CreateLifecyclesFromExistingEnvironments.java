/*
 * SQL Server-package migration adding no code; its work is exactly what
 * AbstractV7_1148_3_0__CreateLifecyclesFromExistingEnvironments defines.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1148_3_0__CreateLifecyclesFromExistingEnvironments;

public class V7_1148_3_0__CreateLifecyclesFromExistingEnvironments extends AbstractV7_1148_3_0__CreateLifecyclesFromExistingEnvironments {}
