/*
 * SQL Server-package migration that overrides nothing, so
 * AbstractV7_105_2_0__RemoveAnonymousFromDefaultPermissions defines all of its work.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_105_2_0__RemoveAnonymousFromDefaultPermissions;

public class V7_105_2_0__RemoveAnonymousFromDefaultPermissions extends AbstractV7_105_2_0__RemoveAnonymousFromDefaultPermissions {}
