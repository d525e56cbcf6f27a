package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject;

/**
 * @see AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject
 */
public class V7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject
        extends AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject {
}
