/*
 * Empty SQL Server subclass; all of its behaviour is inherited from
 * AbstractV4_24__ProjectRolesPerEnv.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_24__ProjectRolesPerEnv;

public class V4_24__ProjectRolesPerEnv extends AbstractV4_24__ProjectRolesPerEnv {

}
