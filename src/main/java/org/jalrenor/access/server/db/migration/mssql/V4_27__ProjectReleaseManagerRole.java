/*
 * Empty SQL Server subclass; AbstractV4_27__ProjectReleaseManagerRole supplies every step, and
 * nothing is replaced.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_27__ProjectReleaseManagerRole;

public class V4_27__ProjectReleaseManagerRole extends AbstractV4_27__ProjectReleaseManagerRole {

}
