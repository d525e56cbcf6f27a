/*
 * SQL Server-package subclass adding no code; every step comes from
 * AbstractV7_1133_0_0__RemoveDuplicatesV1Resources.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1133_0_0__RemoveDuplicatesV1Resources;

public class V7_1133_0_0__RemoveDuplicatesV1Resources extends AbstractV7_1133_0_0__RemoveDuplicatesV1Resources {}
