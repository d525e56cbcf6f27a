/*
 * Empty SQL Server subclass; AbstractV4_19__ProjectResourceDefaultEnv runs unchanged, and no
 * method is replaced.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_19__ProjectResourceDefaultEnv;

public class V4_19__ProjectResourceDefaultEnv extends AbstractV4_19__ProjectResourceDefaultEnv {

}
