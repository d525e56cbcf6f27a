package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1153_5_0__RenameApplicationAdminToAppTrustManager;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1153_5_0__RenameApplicationAdminToAppTrustManager extends AbstractV7_1153_5_0__RenameApplicationAdminToAppTrustManager {
}
