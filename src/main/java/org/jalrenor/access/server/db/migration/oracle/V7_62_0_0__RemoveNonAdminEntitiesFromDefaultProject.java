package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject;

/**
 * Removes any non-admin entities from the default project
 *
 */
public class V7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject extends AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject {
}
