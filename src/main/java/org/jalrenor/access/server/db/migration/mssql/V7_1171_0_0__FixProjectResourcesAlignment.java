package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1171_0_0__FixProjectResourcesAlignment;

/**
 * SQL Server variant with no overrides; the base class does all the work.
 */
public class V7_1171_0_0__FixProjectResourcesAlignment extends AbstractV7_1171_0_0__FixProjectResourcesAlignment {
}
