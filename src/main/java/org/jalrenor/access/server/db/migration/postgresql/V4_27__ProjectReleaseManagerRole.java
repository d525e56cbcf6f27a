package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_27__ProjectReleaseManagerRole;

/**
 * @see AbstractV4_27__ProjectReleaseManagerRole
 */
public class V4_27__ProjectReleaseManagerRole extends AbstractV4_27__ProjectReleaseManagerRole {
}
