/*
 * Empty SQL Server subclass; it uses AbstractV3_7__LowercaseAllUsers without any change.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV3_7__LowercaseAllUsers;

public class V3_7__LowercaseAllUsers extends AbstractV3_7__LowercaseAllUsers {

}
