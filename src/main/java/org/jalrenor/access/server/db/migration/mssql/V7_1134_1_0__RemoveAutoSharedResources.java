/*
 * SQL Server-package subclass with an empty body, running
 * AbstractV7_1134_1_0__RemoveAutoSharedResources exactly as written.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1134_1_0__RemoveAutoSharedResources;

public class V7_1134_1_0__RemoveAutoSharedResources extends AbstractV7_1134_1_0__RemoveAutoSharedResources {}
