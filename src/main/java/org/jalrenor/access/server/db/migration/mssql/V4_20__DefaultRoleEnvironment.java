/*
 * Empty SQL Server subclass; AbstractV4_20__DefaultRoleEnvironment is used unchanged, and no
 * method is overridden.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_20__DefaultRoleEnvironment;

public class V4_20__DefaultRoleEnvironment extends AbstractV4_20__DefaultRoleEnvironment {

}
