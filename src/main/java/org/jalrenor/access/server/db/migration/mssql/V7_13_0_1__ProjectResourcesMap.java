/*
 * Empty SQL Server subclass; AbstractV7_13_0_1__ProjectResourcesMap runs here with no method
 * overridden.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_13_0_1__ProjectResourcesMap;

public class V7_13_0_1__ProjectResourcesMap extends AbstractV7_13_0_1__ProjectResourcesMap {

}
