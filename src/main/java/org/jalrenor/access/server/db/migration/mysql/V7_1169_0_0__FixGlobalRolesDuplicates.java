package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1169_0_0__FixGlobalRolesDuplicates;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1169_0_0__FixGlobalRolesDuplicates extends AbstractV7_1169_0_0__FixGlobalRolesDuplicates {
}
