package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_27__ProjectReleaseManagerRole;

/**
 * Add new default role release manages and missing environment binding to the default roles.
 *
 */
public class V4_27__ProjectReleaseManagerRole extends AbstractV4_27__ProjectReleaseManagerRole {

}
