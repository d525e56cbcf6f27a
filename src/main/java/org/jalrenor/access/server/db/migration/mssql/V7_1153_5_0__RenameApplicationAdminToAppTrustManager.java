package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1153_5_0__RenameApplicationAdminToAppTrustManager;

/**
 * SQL Server variant with no overrides; the base class does all the work.
 */
public class V7_1153_5_0__RenameApplicationAdminToAppTrustManager extends AbstractV7_1153_5_0__RenameApplicationAdminToAppTrustManager {
}
