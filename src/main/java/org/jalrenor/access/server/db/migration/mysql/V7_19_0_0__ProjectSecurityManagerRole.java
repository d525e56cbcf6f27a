package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_19_0_0__ProjectSecurityManagerRole;

/**
 * See details at {@link AbstractV7_19_0_0__ProjectSecurityManagerRole}.
 */
public class V7_19_0_0__ProjectSecurityManagerRole extends AbstractV7_19_0_0__ProjectSecurityManagerRole {
}
