package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject;

/**
 * See details at {@link AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject}.
 */
public class V7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject extends AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject {
}
