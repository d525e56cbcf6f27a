/*
 * PostgreSQL variant of AbstractV7_19_0_0__ProjectSecurityManagerRole; all of its behavior comes
 * from the base class.
 */
package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_19_0_0__ProjectSecurityManagerRole;

public class V7_19_0_0__ProjectSecurityManagerRole extends AbstractV7_19_0_0__ProjectSecurityManagerRole {
}
