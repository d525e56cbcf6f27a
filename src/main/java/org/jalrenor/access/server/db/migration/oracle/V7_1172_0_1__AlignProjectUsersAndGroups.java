package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_1172_0_1__AlignProjectUsersAndGroups;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_1172_0_1__AlignProjectUsersAndGroups extends AbstractV7_1172_0_1__AlignProjectUsersAndGroups {
}
