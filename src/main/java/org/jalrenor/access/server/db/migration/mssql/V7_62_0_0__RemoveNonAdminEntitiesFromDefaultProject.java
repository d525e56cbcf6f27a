/*
 * Empty SQL Server subclass; AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject supplies
 * all of the logic, and this class overrides no method.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject;

public class V7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject extends AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject {

}
