/*
 * Empty SQL Server subclass; AbstractV7_56_0_0__ProjectDefaultEnvironment is reused here
 * unchanged, with no overrides.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_56_0_0__ProjectDefaultEnvironment;

public class V7_56_0_0__ProjectDefaultEnvironment extends AbstractV7_56_0_0__ProjectDefaultEnvironment {

}
