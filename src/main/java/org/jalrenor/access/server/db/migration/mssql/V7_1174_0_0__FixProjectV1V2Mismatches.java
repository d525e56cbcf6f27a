package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1174_0_0__FixProjectV1V2Mismatches;

/**
 * SQL Server variant with no overrides; the base class does all the work.
 */
public class V7_1174_0_0__FixProjectV1V2Mismatches extends AbstractV7_1174_0_0__FixProjectV1V2Mismatches {
}
