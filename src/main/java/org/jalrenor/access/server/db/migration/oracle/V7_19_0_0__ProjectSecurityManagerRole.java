package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_19_0_0__ProjectSecurityManagerRole;

/**
 * Add default security manager role to all project's default roles.
 *
 */
public class V7_19_0_0__ProjectSecurityManagerRole extends AbstractV7_19_0_0__ProjectSecurityManagerRole {
}
