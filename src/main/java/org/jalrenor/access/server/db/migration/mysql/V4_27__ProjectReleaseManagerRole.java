package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_27__ProjectReleaseManagerRole;

/**
 * See details at AbstractV4_27__ProjectReleaseManagerRole.
 */
public class V4_27__ProjectReleaseManagerRole extends AbstractV4_27__ProjectReleaseManagerRole {
}
