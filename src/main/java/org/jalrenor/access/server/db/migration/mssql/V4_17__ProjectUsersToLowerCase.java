/*
 * Empty SQL Server subclass; AbstractV4_17__ProjectUsersToLowerCase is reused here with no
 * overrides.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_17__ProjectUsersToLowerCase;

public class V4_17__ProjectUsersToLowerCase extends AbstractV4_17__ProjectUsersToLowerCase {
}
