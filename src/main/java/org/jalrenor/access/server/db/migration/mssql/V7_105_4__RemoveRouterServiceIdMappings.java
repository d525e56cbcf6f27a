/*
 * SQL Server-package migration with an empty body that runs
 * AbstractV7_105_4__RemoveRouterServiceIdMappings exactly as defined.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_105_4__RemoveRouterServiceIdMappings;

public class V7_105_4__RemoveRouterServiceIdMappings extends AbstractV7_105_4__RemoveRouterServiceIdMappings {}
