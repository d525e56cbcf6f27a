/*
 * Derby subclass that adds nothing; the abstract base supplies all of this migration's logic.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_19_0_0__ProjectSecurityManagerRole;

public class V7_19_0_0__ProjectSecurityManagerRole extends AbstractV7_19_0_0__ProjectSecurityManagerRole {
}
