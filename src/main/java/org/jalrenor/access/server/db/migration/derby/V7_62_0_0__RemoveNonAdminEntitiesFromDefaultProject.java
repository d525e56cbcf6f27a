/*
 * Derby subclass that adds nothing, so every step of this migration is taken unchanged from its
 * abstract base class.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject;

public class V7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject extends AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject {
}
